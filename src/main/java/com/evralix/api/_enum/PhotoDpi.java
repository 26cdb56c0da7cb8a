/*
 * Pairs each photo size code with a width*height label.
 */
package com.evralix.api._enum;

/**
 * Indices are the photo size codes the camera reports and accepts (0, 1, 2). The setters change
 * the constant for all callers.
 */
public enum PhotoDpi {
    /**
     * Codes 0, 1 and 2 are the keys PhotoResolution gives the same sizes. Each label puts '*'
     * between width and height.
     */
    dpi_4208x3120(0,"4208*3120"),
    dpi_3840x2160(1,"3840*2160"),
    dpi_1920x1080(2,"1920*1080");

    private PhotoDpi(int index,String value){
        this.value=value;
        this.index=index;
    }

    private String value;
    private int index;
    public int getIndex(){
        return  this.index;
    }
    public void setIndex(int index){ this.index=index;}

    public String getValue(){
        return  this.value;
    }

    public void setValue(String value){ this.value=value;}

}

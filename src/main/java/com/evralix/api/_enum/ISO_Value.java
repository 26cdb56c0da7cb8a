/*
 * Pairs each ISO setting with the camera's code for it and its label.
 */
package com.evralix.api._enum;

/**
 * Indices follow the camera's ISO codes, which are not in ascending ISO order: 50 comes after
 * 3200. The setters change the constant for all callers.
 */
public enum ISO_Value {

    /**
     * Codes run 0 to 9 in declaration order, so each code also equals ordinal(). A setIndex call
     * breaks that.
     */
    ISO_auto(0,"auto"),
    ISO_100(1,"100"),
    ISO_200(2,"200"),
    ISO_400(3,"400"),
    ISO_800(4,"800"),
    ISO_1600(5,"1600"),
    ISO_3200(6,"3200"),
    ISO_50(7,"50"),
    ISO_6400(8,"6400"),
    ISO_12800(9,"12800");

    private String value;
    private int index;
    ISO_Value(int index,String value){
        this.value=value;
        this.index=index;
    }

    public int getIndex(){
        return  this.index;
    }
    public void setIndex(int index){ this.index=index;}

    public String getValue(){
        return  this.value;
    }

    public void setValue(String value){ this.value=value;}

}

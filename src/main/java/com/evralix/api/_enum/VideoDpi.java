/*
 * Lists video resolution and frame rate modes, each pairing an index code with a display label.
 * The indices run from 0 to 16 and are not ordered by resolution or rate.
 */
package com.evralix.api._enum;

public enum VideoDpi  {
    dpi_720P_30(0,"720P 30fps"),
    dpi_720P_60(1,"720P 60fps"),
    dpi_1080P_30(2,"1080P 30fps"),
    dpi_1080P_60(3,"1080P 60fps"),
    dpi_2P7K_25(4,"2.7K 25fps"),
    dpi_2P7K_30(5,"2.7K 30fps"),
    dpi_3840x2160_25(6,"3840*2160 25fps"),
    dpi_3840x2160_30(7,"3840*2160 30fps"),
    dpi_4096x2160_30(8,"4096*2160 30fps"),
    dpi_4096x2160_25(9,"4096*2160 25fps"),
    dpi_1080P_120(10,"1080P 120fps"),
    dpi_2028P_30(11,"2028P 30fps"),
    dpi_2028P_25(12,"2028P 25fps"),
    dpi_720P_120(13,"720P 120fps"),
    /**
     * The index jumps from 13 to 15 here, so 14 matches no constant, and any lookup by index has
     * to allow for that.
     */
    dpi_1920x1440_30(15, "1920x1440_30fps"),
    dpi_640x480_240(16, "640x480_240fps");

    private VideoDpi(int index,String value){
        this.value=value;
        this.index=index;
    }

    private String value;
    private int index;
    public int getIndex(){
        return  this.index;
    }
    /**
     * Setting a field changes the shared constant for every user.
     */
    public void setIndex(int index){ this.index=index;}

    public String getValue(){
        return  this.value;
    }

    public void setValue(String value){ this.value=value;}

}

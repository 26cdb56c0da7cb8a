/*
 * Maps each o2 EV step to the camera's code for it and to its display label.
 */
package com.evralix.api._enum;

/**
 * EV steps of the o2 camera, in thirds from -2 to 2 plus -3 and 3. Each index is the code EvValue
 * uses for the same step, so indices do not follow value order. The setters change the constant
 * for all callers.
 */
public enum EvValue_o2 {

    /**
     * Finding a step by its code means scanning values() for a matching getIndex. For example,
     * code 9 is ev_P3 (-0.3) while code 7 is evP3 (0.3).
     */
    ev_3(21,"-3"),
    ev_2(18,"-2"),
    ev_1P7(17,"-1.7"),
    ev_1P3(16,"-1.3"),
    ev_1(15,"-1"),
    ev_P7(10,"-0.7"),
    ev_P3(9,"-0.3"),
    ev0(0,"0"),
    evP3(7,"0.3"),
    evP7(8,"0.7"),
    ev1(11,"1"),
    ev1P3(12,"1.3"),
    ev1P7(13,"1.7"),
    ev2(14,"2"),
    ev3(20,"3");

    private String value;
    private int index;
    EvValue_o2(int index,String value) {
        this.value = value;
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

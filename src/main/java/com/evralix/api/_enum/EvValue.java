/*
 * Lists exposure value choices, each pairing an index code with a display string. The index is
 * separate from the ordinal and follows no numeric order: Ev_12 is 1, Ev4 is 4 and auto is 19.
 */
package com.evralix.api._enum;

public enum EvValue {

    Ev0(0,"0"),
    Ev_12(1,"-12"),
    EV_8(2,"-8"),
    Ev_4(3,"-4"),
    Ev4(4,"4"),
    Ev8(5,"8"),
    Ev12(6,"12"),
    EvP3(7,"0.3"),
    EvP7(8,"0.7"),
    Ev_P3(9,"-0.3"),
    Ev_P7(10,"-0.7"),
    Ev1(11,"1"),
    Ev1P3(12,"1.3"),
    Ev1P7(13,"1.7"),
    Ev2(14,"2"),
    //Ev-
    Ev_1(15,"-1"),
    Ev_1P3(16,"-1.3"),
    Ev_1P7(17,"-1.7"),
    Ev_2(18,"-2"),
    Ev_Auto(19,"auto"),

    Ev3(20,"3"),
    Ev_3(21,"-3"),

    Ev_2P75(22,"-2.75"),
    Ev_2P5(23,"-2.5"),
    Ev_2P25(24,"-2.25"),
    Ev_1P75(25,"-1.75"),
    /**
     * Some strings keep a trailing zero (-1.50) while others drop it (-0.5), so compare by
     * constant or index, not by text.
     */
    Ev_1P5(26,"-1.50"),
    Ev_1P25(27,"-1.25"),
    //Ev-
    Ev_P75(28,"-0.75"),
    Ev_P5(29,"-0.5"),
    Ev_P25(30,"-0.25"),
    //Ev+
    EvP25(31,"0.25"),
    EvP5(32,"0.50"),
    EvP75(33,"0.75"),
    Ev1P25(34,"1.25"),
    Ev1P5(35,"1.50"),
    Ev1P75(36,"1.75"),
    Ev2P25(37,"2.25"),
    Ev2P5(38,"2.50"),
    Ev2P75(39,"2.75");


    private String value;
    private int index;
    EvValue(int index,String value) {
        this.value = value;
        this.index=index;
    }
    public int getIndex(){
        return  this.index;
    }
    /**
     * The setters change the single shared constant, so any change is seen by every user of that
     * constant for the rest of the process.
     */
    public void setIndex(int index){ this.index=index;}


    public String getValue(){
        return  this.value;
    }

    public void setValue(String value){ this.value=value;}

}

/*
 * Groups three MamsContent values in one mutable holder, each read and replaced through its own
 * getter and setter.
 */
package com.elbefen.hhgnews.helper;

import com.elbefen.hhgnews.adapter.MamsContent;

public class ThreeMamsContent {
    MamsContent con1;
    MamsContent con2;
    MamsContent con3;

    /**
     * Stores the arguments as given; null values are allowed and are returned unchanged by the
     * getters.
     */
    public ThreeMamsContent(MamsContent con1, MamsContent con2, MamsContent con3) {
        this.con1 = con1;
        this.con2 = con2;
        this.con3 = con3;
    }

    public MamsContent getCon1() {
        return con1;
    }

    public void setCon1(MamsContent con1) {
        this.con1 = con1;
    }

    public MamsContent getCon2() {
        return con2;
    }

    public void setCon2(MamsContent con2) {
        this.con2 = con2;
    }

    public MamsContent getCon3() {
        return con3;
    }

    public void setCon3(MamsContent con3) {
        this.con3 = con3;
    }
}

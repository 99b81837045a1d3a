package com.quasarix.otoreport.library;

/** An entry of the operator spinner; the spinner shows its name. */
public class OperatorItem {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

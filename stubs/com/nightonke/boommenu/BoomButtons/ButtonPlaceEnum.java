// Stand-in for ButtonPlaceEnum of the BoomMenu library (not served here): how the opened item
// buttons are placed, as the number of buttons in each row from the top.
package com.nightonke.boommenu.BoomButtons;

public enum ButtonPlaceEnum {
    SC_5_1(3, 2);

    private final int[] rows;

    ButtonPlaceEnum(int... rows) {
        this.rows = rows;
    }

    public int[] rows() {
        return rows.clone();
    }
}

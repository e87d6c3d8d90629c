// Stand-in for PiecePlaceEnum of the BoomMenu library (not served here): the dots drawn on the menu
// button, one per item button.
package com.nightonke.boommenu.Piece;

public enum PiecePlaceEnum {
    DOT_5_1(5);

    private final int pieceNumber;

    PiecePlaceEnum(int pieceNumber) {
        this.pieceNumber = pieceNumber;
    }

    public int pieceNumber() {
        return pieceNumber;
    }
}

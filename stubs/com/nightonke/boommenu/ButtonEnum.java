// Stand-in for ButtonEnum of the BoomMenu library (not served here): the kind of item buttons.
package com.nightonke.boommenu;

public enum ButtonEnum {
    TextInsideCircle
}

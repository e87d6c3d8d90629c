/*
 * Describes one menu entry, made of a label and three ints for icon, icon tint and text color,
 * which Android can pass as a Parcel. The two value constructors differ only in whether txtColor
 * is given. writeToParcel and MnuOption(Parcel) move the fields in the order name, icon, iconTint,
 * txtColor and must keep that order matched.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class MnuOption implements Parcelable
{
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeInt(icon);
        dest.writeInt(iconTint);
        dest.writeInt(txtColor);
    }

    public static final Creator<MnuOption> CREATOR = new Creator<MnuOption>() {
        @Override
        public MnuOption createFromParcel(Parcel in) {
            return new MnuOption(in);
        }

        @Override
        public MnuOption[] newArray(int size) {
            return new MnuOption[size];
        }
    };

    public MnuOption() {}

    /**
     * Leaves txtColor at 0, which is then written to and read from the parcel like any other
     * value.
     */
    public MnuOption(String name, int icon, int iconTint) {
        this.name = name;
        this.icon = icon;
        this.iconTint = iconTint;
    }

    public MnuOption(String name, int icon, int iconTint, int txtColor) {
        this.name = name;
        this.icon = icon;
        this.iconTint = iconTint;
        this.txtColor = txtColor;
    }

    /**
     * Must read in the same order writeToParcel writes. Values are matched by position only.
     */
    protected MnuOption(Parcel in)
    {
        name = in.readString();
        icon = in.readInt();
        iconTint = in.readInt();
        txtColor = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getIcon() {
        return icon;
    }

    public int getIconTint() {
        return iconTint;
    }

    public String getName() {
        return name;
    }

    public int getTxtColor() {
        return txtColor;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setIconTint(int iconTint) {
        this.iconTint = iconTint;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTxtColor(int txtColor) {
        this.txtColor = txtColor;
    }

    private String name;
    private int icon;
    private int iconTint;
    private int txtColor;
}

/*
 * Holds one platform item for the screen: its toggle, its selection image and its label, plus four
 * int resource values for the active and passive looks, each in an enabled and a disabled form. It
 * is a plain holder with no logic, so callers set every value before they read any.
 */
package im.sum.viewer.settings.platform_security;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * One platform item of the screen: its toggle, selection mark, label and the four backgrounds.
 */
public class ToggleButtonCollection {

    /**
     * Views are stored as given and nothing here checks them for null, so each getter returns null
     * until its setter has run.
     */
    private ToggleButton button;
    private ImageView image;
    private TextView textView;
    /**
     * Resource values are plain ints that default to zero until a setter runs.
     */
    private int imageActiveDisabled;
    private int imgActiveEnabled;
    private int imagePassiveDisabled;
    private int imgPassiveEnabled;

    public ToggleButton getButton() {
        return button;
    }

    public void setButton(ToggleButton button) {
        this.button = button;
    }

    public ImageView getImage() {
        return image;
    }

    public void setImage(ImageView image) {
        this.image = image;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public int getImageActiveDisabled() {
        return imageActiveDisabled;
    }

    /**
     * The setter name ends in Disable, not Disabled as in the field and its getter.
     */
    public void setImageActiveDisable(int resource) {
        imageActiveDisabled = resource;
    }

    public int getImgActiveEnabled() {
        return imgActiveEnabled;
    }

    public void setImgActiveEnabled(int resource) {
        imgActiveEnabled = resource;
    }

    public void setImagePassiveDisabled(int resource) {
        imagePassiveDisabled = resource;
    }

    public int getImgPassiveEnabled() {
        return imgPassiveEnabled;
    }

    public void setImgPassiveEnabled(int resource) {
        imgPassiveEnabled = resource;
    }
}

/*
 * Compound view that inflates a small layout over a rounded background whose color depends on the
 * enabled state. It shows either a text logo in a bundled typeface or an image logo. Attributes
 * are read once at construction. Each setter stores its value and calls updateViews, which
 * reapplies the whole state to the inflated children.
 */
package ru.oblerex.asteriumapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.oblerex.asteriumapp.AppStyles;
import ru.umka.umkaapp.R;

public class SocialButtonSmallView extends RelativeLayout {

    private int astBackground = Color.GREEN;
    private String logoText;
    private float logoSize;
    private boolean enabled;
    private Drawable logoImage = null;

    private Typeface typeface = null;

    public SocialButtonSmallView(Context context)
    {
        super(context);
        readAttributes(null, 0);
    }

    /**
     * The typeface is loaded before readAttributes, because readAttributes ends in updateViews,
     * which applies it to the text logo.
     */
    public SocialButtonSmallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (typeface == null)
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Grands.ttf");
        readAttributes(attrs, 0);
    }

    /**
     * With an image, the text logo is hidden and the image shown. Without one, the text gets the
     * font, text, size, and a white or near-white color by enabled state. The cast assumes the
     * background view uses a GradientDrawable, which is filled with astBackground when enabled and
     * light gray when disabled.
     */
    private void updateViews()
    {
        TextView btnLogo = (TextView)findViewById(R.id.btnLogo);
        if (logoImage == null)
        {
            btnLogo.setTextColor(enabled ? Color.WHITE : Color.rgb(245, 245,245));
            btnLogo.setTypeface(typeface);
            btnLogo.setText(logoText);
            btnLogo.setTextSize(logoSize);
        }
        else
        {
            btnLogo.setVisibility(View.GONE);
            ImageView btnLogoImg = (ImageView)findViewById(R.id.btnLogoImg);
            btnLogoImg.setImageDrawable(logoImage);
            btnLogoImg.setVisibility(View.VISIBLE);
        }

        View background = findViewById(R.id.background);
        GradientDrawable drawable = (GradientDrawable)background.getBackground();
        drawable.setColor(enabled ? astBackground : Color.rgb(230, 230, 230));
    }

    private void readAttributes(AttributeSet attrs, int defStyle)
    {
        // Values are read by index 1 to 5 from the SocialButtonView styleable, with defaults for
        // absent ones; for example, enabled is true unless set.
        TypedArray a = getContext().obtainStyledAttributes(attrs, AppStyles.Styleable.SocialButtonView, defStyle, 0);

        logoText = a.getString(1);
        logoImage = a.getDrawable(2);
        astBackground = a.getColor(3, astBackground);
        enabled = a.getBoolean(4, true);
        logoSize = a.getDimension(5, 30);

        a.recycle();

        // The layout must be inflated before updateViews, which looks up its children by id.
        inflate(getContext(), R.layout.social_button_small_view, this);

        this.updateViews();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public int getAstBackground() {
        return astBackground;
    }

    public String getLogoText()
    {
        return logoText;
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    public void setAstBackground(int astBackground) {
        this.astBackground = astBackground;
        this.updateViews();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.updateViews();
    }

    public void setLogoText(String logoText) {
        this.logoText = logoText;
        this.updateViews();
    }
}

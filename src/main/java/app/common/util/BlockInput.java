package app.common.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * An input slot of a BlockView: a white box with the parameter's name until a block is connected
 * into it.
 */
public class BlockInput extends FrameLayout {
    public BlockView connectedBlock;

    public BlockInput(Context context, String label) {
        super(context);
        int padding = (int) DialogViewInflater.dpToPx(context, 3);
        setPadding(padding, 0, padding, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(padding * 2);
        setBackground(background);
        TextView text = new TextView(context);
        text.setText(label);
        text.setTextColor(Color.DKGRAY);
        addView(text);
    }

    /**
     * Puts the block into the slot in place of the name.
     */
    public void setBlock(BlockView block) {
        removeAllViews();
        addView(block);
        connectedBlock = block;
    }
}

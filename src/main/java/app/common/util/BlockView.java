package app.common.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanvalio.sketch.R;

import java.util.ArrayList;

/**
 * A block in its plainest form: a shape in the colour of its type holding the words of its spec,
 * with an input slot (BlockInput) for each "%" token.
 */
public class BlockView extends LinearLayout {
    public int blockId;
    public String spec;
    public String type;
    public String typeName;
    public String opCode;
    public ArrayList<BlockInput> inputs = new ArrayList<>();

    public BlockView(Context context, int blockId, String spec, String type, String opCode) {
        this(context, blockId, spec, type, "", opCode);
    }

    public BlockView(Context context, int blockId, String spec, String type, String typeName, String opCode) {
        super(context);
        this.blockId = blockId;
        this.spec = spec;
        this.type = type;
        this.typeName = typeName;
        this.opCode = opCode;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) DialogViewInflater.dpToPx(context, 6);
        setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ContextCompat.getColor(context, getColorRes(type)));
        // Boolean blocks are round at the ends, the others have small corners.
        shape.setCornerRadius("b".equals(type) ? padding * 3 : padding / 2);
        setBackground(shape);
        for (String token : BlockSpecSplitter.splitSpec(spec)) {
            if (token.charAt(0) == '%') {
                BlockInput input = new BlockInput(context, token.substring(token.lastIndexOf('.') + 1));
                inputs.add(input);
                addSlot(input);
            } else {
                TextView word = new TextView(context);
                word.setText(token);
                word.setTextColor(Color.WHITE);
                addSlot(word);
            }
        }
    }

    private void addSlot(View view) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.rightMargin = (int) DialogViewInflater.dpToPx(getContext(), 4);
        addView(view, params);
    }

    /**
     * The colour of a block type: c control, b boolean, f file and I/O, e event, d number, s text;
     * any other type (a definition, a component) gets the last one.
     */
    public static int getColorRes(String type) {
        switch (type == null ? "" : type) {
            case "c":
                return R.color.block_type_c;
            case "b":
                return R.color.block_type_b;
            case "f":
                return R.color.block_type_f;
            case "e":
                return R.color.block_type_e;
            case "d":
                return R.color.block_type_d;
            case "s":
                return R.color.block_type_s;
            default:
                return R.color.block_type_other;
        }
    }

    /**
     * Connects a block into one of this block's inputs, taking it from where it was.
     */
    public void connect(BlockInput input, BlockView block) {
        if (block.getParent() instanceof ViewGroup) {
            ((ViewGroup) block.getParent()).removeView(block);
        }
        input.setBlock(block);
    }

    /**
     * Lays the block out again after blocks were connected.
     */
    public void refresh() {
        requestLayout();
        invalidate();
    }
}

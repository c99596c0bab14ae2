package app.common.util;

/**
 * The block of a component parameter (%m.<widget type>.<name>) of a more block.
 */
public class BlockTypeHelper {

    /** Every component parameter is a menu block ("m"), whatever the widget type. */
    public static String getTypeCode(String widgetType) {
        return "m";
    }

    /** The widget type as the block shows it. */
    public static String getTypeName(String widgetType) {
        return widgetType;
    }
}

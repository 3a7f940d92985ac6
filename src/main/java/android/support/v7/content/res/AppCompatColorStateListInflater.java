/*
 * Builds a ColorStateList from a color state list XML resource. createFromXml moves the parser
 * past the prolog to the root element and requires it to be a selector. createFromXmlInner then
 * walks that selector's item children in document order. For each item it reads the color, an
 * optional alpha multiplier and the state attributes. The theme is optional: with null, the item
 * attributes are resolved from Resources alone, without theme lookups.
 */
package android.support.v7.content.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import cn.torralor.exitpage.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class AppCompatColorStateListInflater {
    public static ColorStateList createFromXml(Resources resources, XmlPullParser xmlPullParser, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        AttributeSet attributeSet = Xml.asAttributeSet(xmlPullParser);
        int next;
        // Skips the prolog up to the first START_TAG or END_DOCUMENT, whichever comes
        // first.
        do {
            next = xmlPullParser.next();
        } while (next != XmlPullParser.START_TAG && next != XmlPullParser.END_DOCUMENT);
        // Reaching END_DOCUMENT first means the input has no elements at all, such as an empty
        // file.
        if (next != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        String name = xmlPullParser.getName();
        if (!name.equals("selector")) {
            throw new XmlPullParserException(xmlPullParser.getPositionDescription() + ": invalid color state list tag " + name);
        }
        return createFromXmlInner(resources, xmlPullParser, attributeSet, theme);
    }

    private static ColorStateList createFromXmlInner(Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        int next;
        // Items are expected one level below the selector. The loop stops at the first END_TAG
        // shallower than this, which is the selector's own closing tag.
        int innerDepth = xmlPullParser.getDepth() + 1;
        // Starts with room for 20 entries; GrowingArrayUtils.append is given the current size and its result is kept,
        // so it can hand back a larger array once that is full.
        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[20];
        int listSize = 0;
        while (true) {
            next = xmlPullParser.next();
            if (next == XmlPullParser.END_DOCUMENT) {
                break;
            }
            int depth = xmlPullParser.getDepth();
            if (depth < innerDepth && next == XmlPullParser.END_TAG) {
                break;
            } else if (next == XmlPullParser.START_TAG && depth <= innerDepth && xmlPullParser.getName().equals("item")) {
                TypedArray typedArray;
                int[] attrs = R.styleable.ColorStateListItem;
                // Without a theme, obtainAttributes cannot resolve theme attribute references, so
                // those are resolved only when a theme is supplied.
                if (theme == null) {
                    typedArray = resources.obtainAttributes(attributeSet, attrs);
                } else {
                    typedArray = theme.obtainStyledAttributes(attributeSet, attrs, 0, 0);
                }
                // An item with no color attribute falls back to magenta.
                int color = typedArray.getColor(R.styleable.ColorStateListItem_android_color, Color.MAGENTA);
                float alphaMod = 1.0f;
                // android:alpha wins over the app alpha attribute when both are present. The
                // default of 1.0 leaves the color's own alpha unchanged.
                if (typedArray.hasValue(R.styleable.ColorStateListItem_android_alpha)) {
                    alphaMod = typedArray.getFloat(R.styleable.ColorStateListItem_android_alpha, 1.0f);
                } else if (typedArray.hasValue(R.styleable.ColorStateListItem_alpha)) {
                    alphaMod = typedArray.getFloat(R.styleable.ColorStateListItem_alpha, 1.0f);
                }
                typedArray.recycle();
                int attributeCount = attributeSet.getAttributeCount();
                int[] stateSpec = new int[attributeCount];
                int stateCount = 0;
                for (int index = 0; index < attributeCount; index++) {
                    int attributeNameResource = attributeSet.getAttributeNameResource(index);
                    // skip the color and alpha attributes, everything else is a state
                    if (!(attributeNameResource == android.R.attr.color || attributeNameResource == android.R.attr.alpha || attributeNameResource == R.attr.alpha)) {
                        // A state written as false is stored negated. For example,
                        // state_pressed="false" becomes -android.R.attr.state_pressed, which
                        // StateSet treats as "must not be set".
                        if (!attributeSet.getAttributeBooleanValue(index, false)) {
                            attributeNameResource = -attributeNameResource;
                        }
                        stateSpec[stateCount++] = attributeNameResource;
                    }
                }
                // The spec is cut to stateCount entries. An item with no state attributes gets an
                // empty spec, which matches any state.
                int[] trimmedStateSpec = StateSet.trimStateSet(stateSpec, stateCount);
                // The alpha is scaled, not replaced. For example, color 0x80FF0000 (alpha 128)
                // with alpha 0.5 gives round(64.0) = 64, so the stored color is 0x40FF0000.
                colorList = GrowingArrayUtils.append(colorList, listSize, ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alphaMod)));
                stateSpecList = (int[][]) GrowingArrayUtils.append(stateSpecList, listSize, trimmedStateSpec);
                listSize++;
            }
        }
        // The working arrays can be longer than listSize, so both are copied to exact length. With
        // no items, both arrays are empty.
        int[] colors = new int[listSize];
        int[][] stateSpecs = new int[listSize][];
        System.arraycopy(colorList, 0, colors, 0, listSize);
        System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);
        return new ColorStateList(stateSpecs, colors);
    }
}

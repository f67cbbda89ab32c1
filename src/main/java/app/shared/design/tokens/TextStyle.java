/*
 * Each constant keeps the typography value it was built with; ViewUtils.applyTextStyle hands a
 * regular and a compact one to TextViewStyler, which picks between them.
 */
package app.shared.design.tokens;

import com.miritec.designsystems.dskit.d.b.a_2;
import com.miritec.l360design.theme.L360Typography;

/**
 * The text styles of the first-use screens.
 */
public enum TextStyle {
    TITLE(L360Typography.titleStyle),
    TITLE_COMPACT(L360Typography.titleAlternateStyle);

    private final a_2 style;

    TextStyle(a_2 style) {
        this.style = style;
    }

    public a_2 getStyle() {
        return style;
    }
}

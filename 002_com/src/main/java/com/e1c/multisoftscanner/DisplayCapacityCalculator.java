package com.e1c.multisoftscanner;

import android.graphics.Paint;

import java.util.Locale;

/**
 * Finds how many text lines and characters per line fit on a pixel display, picking the largest
 * font that still keeps the line count of the smallest font.
 */
public class DisplayCapacityCalculator {

    public static class DisplayCapacity {
        /** Количество строк по высоте. */
        public final int rows;
        /** Количество символов в строке по ширине. */
        public final int columns;
        /** Размер шрифта в пикселях, с которым гарантированно влезают {@link #rows} строк. */
        public final int fontSize;
        /** Высота одной строки при данном размере шрифта. */
        public final int lineHeight;
        /** Остаток в пикселях — сколько «лишнего» места по высоте НЕ вошло в целое число строк. */
        public final int remainderPixels;

        public DisplayCapacity(int rows, int columns, int fontSize, int lineHeight, int remainderPixels) {
            this.rows = rows;
            this.columns = columns;
            this.fontSize = fontSize;
            this.lineHeight = lineHeight;
            this.remainderPixels = remainderPixels;
        }

        @Override
        public String toString() {
            // Locale.ROOT keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.ROOT,
                    "rows=%d, cols=%d, fontSize=%d, lineHeight=%d, remainder=%dpx",
                    rows, columns, fontSize, lineHeight, remainderPixels);
        }
    }

    /**
     * These sizes are in points, 72 per inch. MIN_FONT_PX sets a floor on the pixel result for
     * low-density screens.
     */
    private static final int MIN_FONT_PT = 10;
    private static final int MAX_FONT_PT = 16;
    private static final int MIN_FONT_PX = 9;

    public static DisplayCapacity calculate(int pixelsWidth, int pixelsHeight, int dpi) {

        // Converts points to pixels. At 160 dpi, 10 pt gives round(22.2) = 22 px and 16 pt gives
        // round(35.6) = 36 px.
        int minFontSize = Math.max(MIN_FONT_PX, Math.round(MIN_FONT_PT * dpi / 72f));
        // Keeps at least one size above the minimum, so the search loop always has a size to try.
        int maxFontSize = Math.max(minFontSize + 1, Math.round(MAX_FONT_PT * dpi / 72f));

        return calculate(pixelsWidth, pixelsHeight, minFontSize, maxFontSize);
    }

    /**
     * Считает сколько строк и символов в строке влезет в дисплей.
     *
     * @param pixelsWidth  ширина дисплея в пикселях.
     * @param pixelsHeight высота дисплея в пикселях.
     * @param minFontSize  минимально допустимый размер шрифта.
     * @param maxFontSize  максимально допустимый размер шрифта.
     * @return DisplayCapacity с рассчитанными значениями.
     */
    public static DisplayCapacity calculate(int pixelsWidth, int pixelsHeight, int minFontSize, int maxFontSize) {
        // Every later result, including remainderPixels, is based on these reduced sizes.
        pixelsHeight -= 1;
        pixelsWidth -= 2;

        // Шаг 1: находим минимальное количество строк.
        // Берём самый маленький допустимый шрифт и считаем, сколько строк влезет.
        int lineHeightAtMin = getLineHeight(minFontSize);
        int minRows = pixelsHeight / lineHeightAtMin;

        // Thrown when the reduced height is shorter than one line at the minimum font.
        if (minRows < 1) {
            // Даже самый маленький шрифт не влезает — дисплей слишком маленький.
            throw new IllegalArgumentException(
                    "The minimum font " + minFontSize + " no longer fits on the display");
        }

        // Шаг 2: идём от маленького шрифта к большому.
        // Сохраняем последний шрифт, при котором минимальное количество строк ещё влезало.
        int bestFontSize = minFontSize;
        int bestLineHeight = lineHeightAtMin;
        int bestRemainder = pixelsHeight - minRows * lineHeightAtMin;

        // Проверяем размеры шрифта от minFontSize+1 до maxFontSize
        for (int size = minFontSize + 1; size <= maxFontSize; size++) {
            int lineHeight = getLineHeight(size);
            // Example: with a reduced height of 239, line height 22 gives 10 rows. Line height 23
            // still gives 10 rows with remainder 9, so it is kept. Line height 24 gives 9 rows, so
            // the loop stops.
            int rowsAtSize = pixelsHeight / lineHeight;

            // Если стало меньше строк, чем было минимум — останавливаемся.
            // Предыдущий шрифт и есть наш максимум.
            if (rowsAtSize < minRows) {
                break;
            }

            // Запоминаем текущий шрифт — он даёт ровно minRows (или больше,
            // но если меньше — мы бы уже вышли в if выше).
            bestFontSize = size;
            bestLineHeight = lineHeight;
            bestRemainder = pixelsHeight - rowsAtSize * lineHeight;
        }

        // Columns are measured for the chosen font, not the minimum one.
        int charsPerRow = getColumns(pixelsWidth, bestFontSize);

        // The reported row count is always minRows. The remainder is taken from the rows that fit
        // at the chosen font.
        return new DisplayCapacity(minRows, charsPerRow, bestFontSize, bestLineHeight, bestRemainder);
    }

    /**
     * Возвращает высоту одной строки в пикселях для заданного размера шрифта.
     * Высота строки = descent - ascent (расстояние от верхнего края
     * самого высокого символа до нижнего края самого глубокого).
     */
    public static int getLineHeight(int fontSizePx) {
        // A fresh Paint with the default typeface is made on each call, so the result depends only
        // on the size.
        Paint paint = new Paint();
        paint.setTextSize(fontSizePx);
        paint.setAntiAlias(false);
        paint.setSubpixelText(false);

        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // ascent отрицательный, поэтому высота = descent - ascent > 0
        return metrics.descent - metrics.ascent;
    }

    public static int getColumns(int pixelsWidth, int fontSizePx) {
        Paint paint = new Paint();
        paint.setTextSize(fontSizePx);
        paint.setAntiAlias(false);
        float charWidth = paint.measureText("0");
        // Uses the width of "0" at this size and truncates. For example, 320 / 12.5 = 25.6 gives
        // 25.
        return (int) (pixelsWidth / charWidth);
    }
}

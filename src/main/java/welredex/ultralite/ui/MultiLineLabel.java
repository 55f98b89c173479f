package welredex.ultralite.ui;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;

/**
    MultiLineLabel component places a text message into the container.
    <p><b>Features</b><br>
    <ul>
    <li>align: centered, left, and right alignments are supported;
    <li>wrap: when the lines of text exceed component’s limits, 
              they can be wrapped by word;
    </ul>
    <p><b>Constructors</b><br>
    <font color="#008000"><div style="margin-left:2em">
      // Construct an empty multi-line label<br>
      <font color="#000000">MultiLineLabel</font><b> label =</b> new <font color="#000000">MultiLineLabel</font>();<br><br>
      // Construct a multi-line label with specified text<br>
      <font color="#000000">MultiLineLabel</font><b> label =</b> new <font color="#000000">MultiLineLabel</font>(<i>String</i> text);<br><br>
      // Construct a multi-line label with specified text and<br>
      // lines alignment style (MultiLineLabel.LEFT, MultiLineLabel.CENTER, MultiLineLabel.RIGHT)<br>
      <font color="#000000">MultiLineLabel</font><b> label =</b> new <font color="#000000">MultiLineLabel</font>(<i>String</i> text, <i>int</i> align);<br><br>
      // Construct a multi-line label with specified text, lines alignment style and word-wrap flag<br>
      <font color="#000000">MultiLineLabel</font><b> label =</b> new <font color="#000000">MultiLineLabel</font>(<i>String</i> text, <i>int</i> align, <i>boolean</i> wordWrap);<br><br>
    </div></font>
    @see java.awt.Label
    @see java.awt.Component
  */
public class MultiLineLabel extends Canvas {
    /**  Left alignment of the lines */
    static public final int LEFT = 0;
    /**  Centered alignment of the lines */
    static public final int CENTER = 1;
    /**  Right alignment of the lines */
    static public final int RIGHT = 2;

    /**
     * Holds the text after setText() has replaced its tabs and CR characters; null means no text
     * was set, which paint() and parseLines() treat as nothing to draw.
     */
    protected char _text[] = null;
    protected int _alignment;
    protected boolean _wordWrap = true;
    /**
     * Characters where a wrapped line may break, also trimmed from both ends of every drawn line.
     * '\n' is not among them, so hard line breaks are handled separately in parseLines().
     */
    protected String _wordBreak = " \t";  //  Default
    protected String _lineBreak = "\n";   //  Default
    /**
     * Stays null until getInsets() first creates zero insets, so setInsets(null) falls back to
     * zero insets on the next get.
     */
    protected Insets _insets = null;

    public MultiLineLabel() {
        this(null, LEFT, true);
    }

    public MultiLineLabel(String text) {
        this(text, LEFT, true);
    }

    /**
      Creates a multi-line label with the specified text and alignment.
      @param text the label’s text
      @param alignment one of MultiLineLabel.LEFT, MultiLineLabel.CENTER, MultiLineLabel.RIGHT
    */
    public MultiLineLabel(String text, int alignment) {
        this(text, alignment, true);
    }

    /**
      Creates a multi-line label with the specified text, alignment and word wrap flag.
      @param text the label’s text
      @param alignment one of MultiLineLabel.LEFT, MultiLineLabel.CENTER, MultiLineLabel.RIGHT
      @param wordWrap if true then long lines wrapped by word (without word break), otherwise cuts lines only
    */
    public MultiLineLabel(String text, int alignment, boolean wordWrap) {
        // Set default size
        super.setSize(100, 20);
        // The size is set before the text so getPreferredSize() has a 100-pixel wrap width even
        // before a layout manager sizes the label.
        create(text, alignment, wordWrap);
    }


    /**
        Gets the alignment style for the multi-line label.
        @return one of MultiLineLabel.LEFT, MultiLineLabel.CENTER, MultiLineLabel.RIGHT
      */
    public int getAlignment() { return _alignment; }

    /**
        Sets the alignment style for the multi-line label.
        @param alignment alignment style, one of MultiLineLabel.LEFT, MultiLineLabel.CENTER, MultiLineLabel.RIGHT
      */
    public void setAlignment(int alignment) {
        if (alignment != _alignment) {
            _alignment = alignment;
        }
    }

    /**
        Gets inner borders of the label.
      */
    public Insets getInsets() {
        if (null == _insets)
            _insets = new Insets(0, 0, 0, 0);
        return _insets;
    }

    /**
        Sets inner borders of the label.
      */
    public synchronized void setInsets(Insets insets) {
        _insets = insets;
    }

    /**
        Gets the text displayed by the label.
        @return the Java String object, initialized with a text (zero length if null).
      */
    public String getText() {
        // The returned string carries the replacements made by setText(), so it may differ from
        // the string that was set.
        if (null==_text)
            return new String();  // Zero length String

        return new String(_text);
    }

    /**
        Sets new text string to display by the label.
        @param text new text to display
      */
    public synchronized void setText(String text) {
        if (text != null) {

            // Tabs become spaces so each one measures and draws as a single space. The '\r' of a
            // "\r\n" pair becomes a space so that only '\n' splits lines: "a\r\nb" becomes "a
            // \nb", and the trailing space is trimmed when drawn. A lone '\r' is kept.
            _text = text.toCharArray();
            int i=0;
            for (; i<_text.length; ++i)
                if (_text[i] == '\t')
                    _text[i] = ' ';
                else if (_text[i] == '\n' && i > 0 && _text[i-1] == '\r') 
                    _text[i-1] = ' ';
        }
        else
            _text = null;

        repaint();
    }

    /**
      Gets the word wrap flag (is it wrapping long lines or not).
      @return true, if long lines wrap by word (without word break), otherwise only cuts lines
    */
    public boolean getWordWrap() { return _wordWrap; }

    /**
      Sets the word wrap flag (if it’s wrapping long lines or not).
      @param wordWrap true, if long lines should be wrapped by word (without word break), 
        otherwise only cuts lines
    */
    public synchronized void setWordWrap(boolean wordWrap) {
        if (wordWrap != _wordWrap) {
            _wordWrap = wordWrap;
        }
    }

    public void create(String text, int alignment, boolean wordWrap) {
        _alignment = alignment;
        _wordWrap = wordWrap;
        setText(text);
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }


    public void paint(Graphics g) {
        Dimension size = getSize();

        // Clear the background
        g.setColor(getBackground());
        g.fillRect(0, 0, size.width, size.height); 
        g.setColor(getForeground());

        if (null != _text) {

            Insets insets = getInsets();
            // Inner width and height. Insets wider than the component make them zero or negative,
            // and then no line is laid out.
            int     dx = size.width - insets.left - insets.right;
            int     dy = size.height - insets.top - insets.bottom;

            FontMetrics fm = getFontMetrics(getFont());

            Dimension pd = new Dimension(0, 0); 
            // The cursor starts at the top-left inner corner; parseLines() moves it down to each
            // baseline.
            Point p = new Point(insets.left, insets.top); 

            // Only lay out the lines when there is a viewing area
            if (dx > 0 && dy > 0) 
                parseLines(g, fm, pd, p, dx, dy); 
        }
    }

    /**
     * Calculates preferred dimension of the MultiLineLabel text in the label.
     * 
     * @return Dimension that fits entire text in the label.
     */
    protected Dimension getTextDimension(int boundX, int boundY) {
        Dimension   dim = new Dimension(0, 0);

        if (_text != null) {
            FontMetrics fm = getFontMetrics(getFont());
            // A null Graphics makes parseLines() measure without drawing. boundX is the width that
            // lines wrap at.
            parseLines(null, fm, dim, new Point(0, 0), boundX, boundY);
        }

        return dim;
    }

    /**
     * Draws a line, skipping break characters at both of its ends and
     * aligning it within the given width.
     * 
     * @param g The current graphics object.
     * @param str_buffer The string to paint.
     * @param str_from_idx The first index to read chars from.
     * @param str_len The length of the line.
     * @param boundX The width of the bounding box.
     * @param locX The X position of the bounding box.
     * @param locY The baseline Y position of the line.
     */
    protected void drawAligned(Graphics g, char str_buffer[], int str_from_idx, int str_len, 
                                int boundX, int locX, int locY) 
    {
        // Skip leading break characters
        while (str_len > 0 && str_from_idx < str_buffer.length 
                && _wordBreak.indexOf(str_buffer[str_from_idx]) >= 0) {
            str_from_idx++;
            str_len--;
        }

        // Stops the trailing trim below from indexing past the end when the whole span was break
        // characters.
        if (str_from_idx >= str_buffer.length)
            return ;

        // Trim trailing break characters
        while (str_len > 0 
               && _wordBreak.indexOf(str_buffer[str_from_idx + str_len - 1]) >= 0)
            str_len--;
        
        // A line made only of break characters draws nothing, but parseLines() still adds its
        // height.
        if (str_len <= 0)
            return ;

        int         dwCount = g.getFontMetrics().charsWidth(str_buffer, str_from_idx, str_len);
        // Example: boundX 100, text width 60 gives dx 20 for CENTER and 40 for RIGHT. Text wider
        // than boundX gives a negative dx and starts left of locX. LEFT and any other value keep
        // dx at 0.
        int         dx = 0;

        // Do alignment
        if (_alignment == CENTER)
            dx = (boundX - dwCount) / 2;
        else if (_alignment == RIGHT) 
            dx = boundX - dwCount;

        g.drawChars(str_buffer, str_from_idx, str_len, locX + dx, locY);
    }


    /**
     * Traverses through the lines of the label and calculates bounding
     * box. Optionally facilitates drawing the label, which is triggered
     * by presence of non-<code>null</code> Graphics object parameter:
     * 
     * _ BoundX is a fixed parameter that sets the width of the paintable region.
     * _ Dim is a returned dimension that shows the calculated bounding box.
     * _ Curs -- returing cursor.
     * 
     * NOTE: FontMetrics object inside is used to get the font metrics info,
     * therefore it can be created on-the-fly or just fetched from the <code>component.getFontMetrics()</code>.
     * 
     * 
     * @param g The current graphics object.
     * @param fm The font metrics.
     * @param dim The dimension to return bounding box.
     * @param curs The cursor position.
     * @param boundX The bounding width.
     * @param boundY The bounding height.
     * 
     * @see java.awt.FontMetrics
     */
    protected void parseLines(Graphics g, FontMetrics fm, Dimension dim, Point curs, 
                                int boundX, int boundY)
    {
        if (null == _text)
            return ;

        int lineWidth = 0;
        int lineHeight = fm.getHeight();

        // drawChars() takes a baseline, so the cursor moves from the top of the line down by the
        // ascent; each later line adds lineHeight.
        curs.y += fm.getAscent();  // Shift by ascent if we have a zero-cursor.

        // Start from line start.
        int fromIdx = 0, tail = fromIdx;

        if (_wordWrap) 
        {
            // Index of the first break character in the current run of blanks after a word, or -1
            // while the line has none, in which case only a hard cut is possible.
            int markIdx = -1;
            char ch;
            boolean blank = true;

            // Text with possible word-wrapping.
            for (; tail < _text.length;) 
            {
                ch = _text[tail];

                if (ch != '\n') 
                {
                    // Remember the first break character after a word
                    if (_wordBreak.indexOf(ch) >= 0) 
                    {
                        if (blank) 
                        {
                            markIdx = tail;
                            blank = false;
                        }
                    }
                    else 
                        blank = true;

                    int charWidth = fm.charWidth(ch);
                    // Characters are added while the running width still fits boundX; the first
                    // one that does not fit ends the line.
                    if (lineWidth + charWidth <= boundX) 
                    {
                        lineWidth += charWidth;
                        tail++;
                        continue;
                    }
                }

                // New line or the line is full.
                blank = true;
                if (ch != '\n') 
                {
                    // On overflow the line ends at the last remembered break. Without one, the
                    // overflowing character moves to the next line. If it is the line's only
                    // character (wider than boundX), tail stays, so the character is drawn alone
                    // and the loop still advances.
                    if (markIdx >= 0)                tail = markIdx;
                    else if (tail > fromIdx)         tail--;
                }

                // The line to be drawn will have its own width but 
                if (g != null)  // we draw only if we want to.
                    drawAligned(g, _text, fromIdx, tail - fromIdx + (_text[tail]!='\n'?1:0), boundX, curs.x, curs.y); 

                // lineWidth was measured up to the overflow point, so it can include characters
                // after the break that are drawn on the next line.
                if (lineWidth > dim.width)
                    dim.width = lineWidth;

                dim.height += lineHeight; 
                curs.y += lineHeight;

                // Steps past the break character or '\n' that ended the line.
                fromIdx = ++tail;
                lineWidth = 0;
                markIdx = -1;

                // Skip the spaces at the start of the line (careful about bounds!).
                for (; fromIdx < _text.length && _wordBreak.indexOf(_text[fromIdx]) >= 0 ; ++fromIdx) ;
                // Leading break characters are dropped on every line but the first. '\n' is not
                // skipped, so an empty line still adds lineHeight.
                tail = fromIdx;
            }  // for
        }
        else 
        {
            // Text with no word-wrap.
            for (; tail < _text.length;) {
                // Without wrapping, lines break only at '\n'. Longer lines are drawn at full
                // length and cut off at the component's edge.
                if (_text[tail] == '\n') 
                {
                    if (g != null)  
                        drawAligned(g, _text, fromIdx, tail - fromIdx + (_text[tail]!='\n'?1:0), boundX, curs.x, curs.y); 

                    // Find and line up
                    while (_text[tail] != '\n') {
                        tail++;
                        if (tail >= _text.length)           break;
                    }

                    if (lineWidth > dim.width)
                        dim.width = lineWidth;

                    dim.height += lineHeight; 
                    curs.y += lineHeight;
                    fromIdx = ++tail;
                    lineWidth = 0;
                }
                else 
                {
                    lineWidth += fm.charWidth(_text[tail++]);
                }
            }  // for
        }  // else (no word wrap)

        // Do not forget the last curs in the buffer.
        if (fromIdx < _text.length) {
            // Handles the text after the last break. Text that ends in '\n' leaves fromIdx equal
            // to the length, so no empty trailing line is added.
            if (g != null)
                drawAligned(g, _text, fromIdx, _text.length - fromIdx, boundX, curs.x, curs.y);

            if (lineWidth > dim.width)
                dim.width = lineWidth;

            dim.height += lineHeight; 
            curs.y += lineHeight;
        }
    }

    /**
     * Overrides <code>setBounds</code> method of the Component class to change
     * both size and location of the label.
     * 
     * @param x The new horizontal location of the label.
     * @param y The new vertical location of the label.
     * @param width The new width.
     * @param height The new height.
     * 
     * @see java.awt.Component
     */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
    }

    /**
     * Overrides <code>getMinimumSize</code> method of the Component class to return
     * a minimum bounding rectangle of the MultiLineLabel component.
     *
     * @return The minimum size dimension for the MultiLineLabel.
     * 
     * @see java.awt.Component
     */
    public Dimension getMinimumSize() {
        // Minimum equals preferred, so a layout manager is not invited to shrink the label below
        // its text.
        return getPreferredSize();
    }

    /**
     * Overrides <code>getPreferredSize</code> method of the Component class to return
     * a rectangle size that MultiLineLabel prefers.
     * <p>
     * The size is calculated on-the fly by iterating all rows,
     * which may be quite compute-intensive.
     * 
     * @return The rectangular size that the label considers to be a preferred.
     * 
     * @see java.awt.Component
     * @see java.awt.Dimension
     */
    public Dimension getPreferredSize() {
        Insets      insets = getInsets();
        // The current width, minus insets, is the wrap width, so the preferred height depends on
        // the current size. With no text, the current size is returned unchanged. Otherwise the
        // size is first widened to the insets so the inner bounds are never negative.
        Dimension   size = getSize();

        // If no text given -- then all is as we are.
        if (_text == null)
            return size; 

        // Adjust width/height by insets
        if (insets.left + insets.right > size.width)
            size.width = insets.left + insets.right;
        if (insets.top + insets.bottom > size.height)
            size.height = insets.top + insets.bottom;

        // Run rather expensive operation to get bounding area. 
        Dimension textDim = getTextDimension(
            size.width - insets.left - insets.right, size.height - insets.top - insets.bottom);

        // Insets are added back so the result covers the whole component, not just the text.
        textDim.width += insets.left + insets.right;
        textDim.height += insets.top + insets.bottom;

        return textDim;
    }

    public synchronized void setFont(Font f) { 
        super.setFont(f);
    }
}

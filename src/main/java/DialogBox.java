import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogBox extends Component {
	private final String[] options;
	private int textColor = 0x9FC575, scrollY;
	private char lineAlign = '\u0001';
	private Font font = BaseCanvas.font;
	private int fontStyle = -1, totalHeight;
	private boolean justify;
	private int[] currentLine = { 0, lineAlign, 0 };
	public String text;
	private Vector /*<int[]>*/ lines;
	private final long expiryTime;

	public DialogBox(int tag, String _label, String _text) {
		this(tag, _label, _text, null);
	}

	public DialogBox(int tag, String _label, String _text, String[] _options) {
		this(tag, _label, _text, _options, Integer.MAX_VALUE);
	}

	public DialogBox(int tag, String _label, String _text, String[] _options, int _duration) {
		this(tag, 156, 184, _label, _text, _options, _duration);
	}

	public DialogBox(int tag, int _width, int _height, String _label, String _text, String[] _options, int _duration) {
		super(tag, _label);
		setWidth(_width);
		expiryTime = System.currentTimeMillis() + _duration;
		options = _options;
		maxLineWidth = _width - 6 - 2;
		maxHeight = Math.min(186 - topMargin - barHeight - 2, _height);
		// calculate options width
		if (options != null) {
			int tmp = options.length << 2;
			for (int i = 0; i < options.length; ++i)
				tmp += BaseCanvas.font.stringWidth(options[i]);
			optionsWidth = tmp;
			limit = 300;
		} else {
			optionsWidth = 0;
			limit = _duration;
		}
		setText(_text);
	}

	private final int maxLineWidth;

	public void setText(String _text) throws IllegalArgumentException {
		synchronized (this) {
			lines = new Vector();
			text = _text;
			totalHeight = 0;
			int b = 0, i = 0;

			justify = false;

			while (i < _text.length()) {
				switch (_text.charAt(i++)) {
					case '\n':
						wrapLine(b, i - 1);
						b = i;
						flushLine();
						break;
					case '\u0001':
					case '\u0002':
					case '\u0003':
						wrapLine(b, i - 1);
						b = i;
						lineAlign = _text.charAt(i - 1);
						break;
					case '\u0006':
						// RGB color taken from the next three chars
						wrapLine(b, i - 1);
						b = i;
						textColor = ((_text.charAt(i) & 255) << 16) + ((_text.charAt(i + 1) & 255) << 8) + (_text.charAt(i + 2) & 255);
						b = i += 3;
						break;
					case '\u0007':
						wrapLine(b, i - 1);
						b = i;
						textColor = 0x9FC575;
						break;
					case '\u000b':
						// symbol, index given by the next char
						wrapLine(b, i - 1);
						if (10 + currentLine[0] > maxLineWidth)
							flushLine();
						addSegment(10, 9, -11, _text.charAt(i++));
						b = i;
						break;
					case '\f':
						wrapLine(b, i - 1);
						b = i;
						if (currentLine.length > 3)
							flushLine();
						lines.addElement(new int[] { 0, '\f', 5 });
						break;
					case '\t':
						// font style given by the next char
						wrapLine(b, i - 1);
						fontStyle = _text.charAt(i);
						font = Font.getFont(fontStyle & 96, fontStyle & 7, fontStyle & 24);
						++i;
						b = i;
						break;
					case '\u0004':
						wrapLine(b, i - 1);
						b = i;
						addSegment(0, 0, 0, 0);
						justify = true;
						break;
				}
			}

			wrapLine(b, i);
			flushLine();
			int free = 0, biggestW = 0;
			for (int j = 0; j < lines.size(); ++j) {
				int[] l = (int[]) lines.elementAt(j);
				totalHeight += l[2];
				biggestW = Math.max(biggestW, l[0]);
				if (totalHeight <= maxHeight)
					free = totalHeight;
			}
			setSize(Math.min(totalHeight, free) + 4, options != null ? BaseCanvas.fontHeight + 4 : 0);

			setWidth(Math.max(biggestW + (height - 2 < totalHeight ? 8 : 2), Math.min(optionsWidth, width)));
		}
	}

	private final void wrapLine(int b, int i) {
		if (b == i)
			return;
		char c;
		int str = 0, pos = b;
		while (str <= maxLineWidth - currentLine[0] && pos < i) {
			int b2 = pos;
			while (pos < i && (c = text.charAt(pos++)) != ' ' && c != '-')
				;
			int wordWidth = font.substringWidth(text, b2, pos - b2);
			if (str + wordWidth > maxLineWidth - currentLine[0]) { // unavoidable wraparound
				if (b == b2 && currentLine.length == 3) {
					// word does not fit on an empty line: cut it by characters
					str += wordWidth;
					while (str > maxLineWidth - currentLine[0])
						str -= font.charWidth(text.charAt(--pos));
				} else
					pos = b2;
				if (str > 0)
					addSegment(str, BaseCanvas.fontHeight, b, pos - b);
				flushLine();
				str = 0;
				b = pos;
			} else {
				str += wordWidth;
			}
		}
		addSegment(str, BaseCanvas.fontHeight, b, pos - b);
	}

	private final void addSegment(int w, int h, int start, int len) {
		// [width,align,height,segment(w,font,color,start,len)*]
		int[] oldLine = currentLine;
		currentLine = new int[oldLine.length + 5];
		System.arraycopy(oldLine, 0, currentLine, 0, oldLine.length);
		currentLine[currentLine.length - 5] = w;
		currentLine[currentLine.length - 4] = fontStyle;
		currentLine[currentLine.length - 3] = textColor;
		currentLine[currentLine.length - 2] = start;
		currentLine[currentLine.length - 1] = len;

		// update line
		currentLine[0] += w;
		currentLine[1] = lineAlign;
		currentLine[2] = Math.max(currentLine[2], h);
	}

	private final void flushLine() {
		if (justify) {
			justify = false;
			for (int i = 3; i < currentLine.length; i += 5)
				if (currentLine[i] == 0) {
					currentLine[i] = maxLineWidth - currentLine[0];
					currentLine[0] = maxLineWidth;
					currentLine[i + 2] = 0x606060;
					break;
				}
		}
		lines.addElement(currentLine);
		currentLine = new int[] { 0, lineAlign, BaseCanvas.fontHeight };
	}

	private final int maxHeight;
	private final int optionsWidth;
	private int optionsScroll;
	private int selectedOption;
	private boolean cursorBlink;

	public void paint(Graphics g, boolean focused) {
		String _text;
		Vector _lines;

		synchronized (this) {
			_text = text;
			_lines = lines;
		}

		paintBase(g);

		// text window
		g.setColor(0);
		g.fillRect(x, y, width, height);

		if (height - 2 < totalHeight)
			BaseCanvas.drawScrollBar(g, x + width - 6, y + 1, height - 2, scrollY * 10, height - 2, totalHeight, 0x66813C, 0x9FC575);

		// text
		int lastFont = -1;
		int _y = Math.max(-scrollY * 10 + 1, -totalHeight + height - 1);
		int x0 = x + 1;
		g.setClip(x0, y + 1, width - 2, height - 2);
		for (int j = 0; j < _lines.size() && _y <= height; ++j) {
			int[] l = (int[]) _lines.elementAt(j);
			if (_y + l[2] > 0) {
				int x = x0;
				switch (l[1]) {
					case 1:
						break;
					case 2:
						x = x0 + width - 8 - l[0];
						break;
					case 3:
						x += width - 7 - l[0] >> 1;
						break;
					case '\f':
						g.drawLine(x0 + 4, y + 2 + _y, x0 + width - 7 - (height - 2 < totalHeight ? 6 : 0), y + 2 + _y);
						break;
				}
				for (int k = 3; k < l.length; k += 5) {
					if (l[k + 3] == -11) {
						if (Component.symbolImage == null)
							Component.symbolImage = GameCanvas.loadImage("symb");
						BaseCanvas.drawRegion(g, Component.symbolImage, (l[k + 4] * 9) % 180, ((l[k + 4] * 9) / 180) * 9, 9, 9, 0, x, y + _y + (l[2] - 9 >> 1), 20);
					} else {
						g.setColor(l[k + 2]);
						if (l[k + 4] == 0) {
							int w = font.charWidth('.');
							for (int i = 0; i < l[k + 0]; i += w)
								g.drawChar('.', x + i, y + _y, 20);
							x += l[k + 0];
							continue;
						}

						if (lastFont != l[k + 1])
							g.setFont(Font.getFont((lastFont = l[k + 1]) & 96, lastFont & 7, lastFont & 24));
						g.drawSubstring(_text, l[k + 3], l[k + 4], x, y + _y, 20);
					}
					x += l[k + 0];
				}
			}
			_y += l[2];
		}

		if (options != null) {
			g.setClip(x, y + height + 1, width, barHeight - 1);
			g.setColor(0x404040);
			g.fillRect(x, y + height, width, barHeight);

			g.setFont(BaseCanvas.font);
			g.setClip(x + 1, y + height, width - 2, barHeight);

			int k;
			if (optionsWidth < width) {
				k = x + (width - optionsWidth >> 1);
			} else {
				if (selectedOption != 0) {
					int off = 0;
					for (int j = 0; j < selectedOption; ++j)
						off += 4 + BaseCanvas.font.stringWidth(options[j]);
					if (optionsScroll + off < x + 10)
						optionsScroll = 12 - off;
					else if (optionsScroll + off + BaseCanvas.font.stringWidth(options[selectedOption]) > x + width - 10)
						optionsScroll = width - 12 - off - BaseCanvas.font.stringWidth(options[selectedOption]);
					k = x + 3 + optionsScroll;
				} else {
					k = x + 3;
				}
			}

			for (int i = 0; i < options.length; ++i) {
				final int str = BaseCanvas.font.stringWidth(options[i]) + 1;
				int barColor, topColor, bottomColor, textColor;
				if (selectedOption == i) {
					barColor = 0x759649;
					bottomColor = topColor = (cursorBlink = !cursorBlink) ? 0xFFFFFF : 0;
					textColor = 0xC5E3B7;
				} else {
					barColor = 0x163E16;
					topColor = 0x12802B;
					bottomColor = 0x113315;
					textColor = 0x9FC575;
				}

				g.setColor(barColor);
				g.fillRect(k - 1, y + height + 3, str, BaseCanvas.fontHeight);
				g.setColor(topColor);
				g.drawLine(k - 2, y + height + 2, k + str - 1, y + height + 2);
				g.drawLine(k - 2, y + height + 2, k - 2, y + height + barHeight - 2);
				g.setColor(bottomColor);
				g.drawLine(k - 2, y + height + barHeight - 2, k + str - 1, y + height + barHeight - 2);
				g.drawLine(k + str - 1, y + height + 2, k + str - 1, y + height + barHeight - 2);

				g.setColor(textColor);
				g.drawString(options[i], k, y + height + 3, 20);
				k += str + 3;
			}
		}
	}

	public void update() {
		if (expiryTime < timestamp) {
			BaseCanvas.canvas.goBack(this);
			BaseCanvas.canvas.refresh();
		}
		refresh();
	}

	public boolean handleKey(int keyCode, int action) {
		switch (action) {
			case 1:
				scrollY = Math.max(0, Math.min(scrollY - 1, (totalHeight - height + 1 + 10) / 10));
				break;
			case 6:
				scrollY = Math.max(0, Math.min(scrollY + 1, (totalHeight - height + 1 + 10) / 10));
				break;
			case 2:
			case 5:
				if (options != null) {
					selectedOption = (selectedOption + options.length + (action == 5 ? 1 : -1)) % options.length;
					break;
				}
				return false;
			case 8:
			case 3:
			case 4:
				if (options != null && action != 4) {
					BaseCanvas.canvas.optionSelected(this, selectedOption, options[selectedOption]);
				}
				else if (!persistent)
					BaseCanvas.canvas.goBack(this);
				break;
			default:
				return false;
		}
		return true;
	}
}

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * The program's own list control: an optional title row and rows of cells, all painted
 * by the subclass (drawTitle, drawItem) into an image buffer, with scroll bars and
 * columns resizable by dragging their right edge on the title.
 */
@SuppressWarnings("serial")
abstract class AtListCtrl extends JPanel {
	// The title row is this much higher than a row.
	private static final int TITLE_EXTRA = 4;

	// A press this close (in pixels) to a column's right edge on the title drags the edge.
	private static final int EDGE_GRIP = 3;

	/**
	 * A dragged column never gets narrower than this.
	 */
	private static final int MIN_COLUMN_WIDTH = 10;

	// Horizontal scroll step in pixels.
	private static final int H_STEP = 20;

	// Height of a row in pixels.
	int heightPerLine = 18;

	// Whether the list shows a title row.
	boolean hasTitle = false;

	// Width of each column in pixels.
	int[] columnWidth = new int[0];

	// Set when the image buffer must be redrawn at the next paint.
	boolean m_needRefresh = true;

	// The painted pane (no initializer: repaint() may run before the constructor body).
	ListPane m_lPane;

	/**
	 * Value is the first visible row, extent the rows that fit, maximum the row count.
	 */
	private JScrollBar m_vBar;

	/**
	 * Value is m_xOffset in pixels, extent the pane width, maximum the sum of the column widths.
	 */
	private JScrollBar m_hBar;

	// First visible row.
	private int m_firstRow = 0;

	// Horizontal scroll offset in pixels.
	private int m_xOffset = 0;

	// Column whose right edge is being dragged, or -1.
	private int m_dragCol = -1;

	// Left of the dragged column, in list coordinates (scroll offset included).
	private int m_dragLeft = 0;

	// Cursor type last set through setCursor(int).
	private int m_cursorType = Cursor.DEFAULT_CURSOR;

	public AtListCtrl() {
		// The subclass adds its popup menu to this panel: it must not take the pane's place.
		super(new BorderLayout() {
			public void addLayoutComponent(Component comp, Object constraints) {
				// BorderLayout puts a component added without constraints in CENTER, where it
				// would push out m_lPane, so popup menus are kept out of the layout.
				if (!(comp instanceof JPopupMenu)) {
					super.addLayoutComponent(comp, constraints);
				}
			}
		});

		m_lPane = new ListPane();
		m_vBar = new JScrollBar(JScrollBar.VERTICAL);
		m_hBar = new JScrollBar(JScrollBar.HORIZONTAL);
		m_hBar.setUnitIncrement(H_STEP);
		// Both bars start hidden; updateScrollBars shows each one only when the list does not fit.
		m_vBar.setVisible(false);
		m_hBar.setVisible(false);

		m_vBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// Skips the refresh when updateScrollBars sets the value the row already has.
				if (m_vBar.getValue() != m_firstRow) {
					m_firstRow = m_vBar.getValue();
					refresh();
				}
			}
		});
		m_hBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (m_hBar.getValue() != m_xOffset) {
					m_xOffset = m_hBar.getValue();
					refresh();
				}
			}
		});

		add(m_lPane, BorderLayout.CENTER);
		add(m_vBar, BorderLayout.EAST);
		add(m_hBar, BorderLayout.SOUTH);
	}

	// ---- Callbacks of the subclass ----

	public abstract int getRowCount();

	/**
	 * Called with the clip set to the cell; x already has the scroll offset taken off, so it may
	 * be negative.
	 */
	protected abstract void drawTitle(Graphics g, FontMetrics fm, int x, int y, int w, int h,
			int col);

	/**
	 * Same clip and x as drawTitle; only rows from m_firstRow on are asked for.
	 */
	protected abstract void drawItem(Graphics g, FontMetrics fm, int x, int y, int w, int h,
			int row, int col);

	// col is -1 right of the last column.
	protected abstract void onTitleClicked(MouseEvent e, int col);

	// col is -1 right of the last column.
	protected abstract void onItemClicked(MouseEvent e, int row, int col);

	// A press below the last row.
	protected abstract void onClientAreaClicked(MouseEvent e);

	// The pane has been resized.
	public abstract void onSized();

	// ---- Hooks (the mouse events are in this panel's coordinates) ----

	public void mouseMoved(MouseEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	public void setCursor(int type) {
		setCursor(Cursor.getPredefinedCursor(type));
	}

	/**
	 * Forwards to the pane, which paints the whole list; before the pane exists it falls back to
	 * the panel.
	 */
	public void repaint() {
		if (m_lPane != null) {
			m_lPane.repaint();
		} else {
			super.repaint();
		}
	}

	// ---- Helpers ----

	boolean isDragging() {
		return m_dragCol >= 0;
	}

	void scrollHorizontally(boolean right) {
		// setValue clamps to the bar's range; the listener then moves m_xOffset.
		m_hBar.setValue(m_hBar.getValue() + (right ? H_STEP : -H_STEP));
	}

	/**
	 * Scrolls the least so that row is fully shown: e.g. 10 rows visible from row 0, row 15 makes
	 * row 6 the first.
	 */
	void scrollToRow(int row) {
		// Ranges first, so the bar's maximum counts the current rows and setValue is not clamped
		// to a stale one.
		updateScrollBars();

		// At least 1, so a pane too short for a whole row still scrolls row by row.
		int vis = Math.max(1, visibleRows(m_lPane.getHeight()));
		if (row < m_firstRow) {
			m_vBar.setValue(row);
		} else if (row >= m_firstRow + vis) {
			m_vBar.setValue(row - vis + 1);
		}
	}

	private void refresh() {
		m_needRefresh = true;
		repaint();
	}

	private int titleHeight() {
		return hasTitle ? heightPerLine + TITLE_EXTRA : 0;
	}

	// Number of rows that fit entirely in a pane of height h.
	private int visibleRows(int h) {
		// E.g. h 100 with a title of 18 + 4: (100 - 22) / 18 = 4 whole rows. A zero row height
		// gives 0 instead of dividing by zero.
		return heightPerLine > 0 ? Math.max(0, (h - titleHeight()) / heightPerLine) : 0;
	}

	private int totalWidth() {
		int total = 0;
		for (int i = 0; i < columnWidth.length; i++) {
			total += columnWidth[i];
		}
		return total;
	}

	// Column at x (list coordinates), or -1.
	private int columnAt(int x) {
		int left = 0;
		for (int i = 0; i < columnWidth.length; i++) {
			// Half-open: x on a column's right edge belongs to the next column; x past all columns
			// gives -1.
			if (x >= left && x < left + columnWidth[i]) {
				return i;
			}
			left += columnWidth[i];
		}
		return -1;
	}

	// Column whose right edge is within EDGE_GRIP pixels of x (list coordinates), or -1.
	private int edgeAt(int x) {
		int right = 0;
		for (int i = 0; i < columnWidth.length; i++) {
			right += columnWidth[i];
			// The first close edge wins: widths 50 and 80 make x from 127 to 133 grab column 1.
			if (Math.abs(x - right) <= EDGE_GRIP) {
				return i;
			}
		}
		return -1;
	}

	// Shows the scroll bars that are needed and sets their ranges, from the panel's size.
	private void updateScrollBars() {
		Insets in = getInsets();
		int w = getWidth() - in.left - in.right;
		int h = getHeight() - in.top - in.bottom;
		// Before the first layout there is no size to fit the bars to.
		if (w <= 0 || h <= 0) {
			return;
		}

		int vw = m_vBar.getPreferredSize().width;
		int hh = m_hBar.getPreferredSize().height;
		int total = totalWidth();
		int rows = getRowCount();

		// Twice, as each bar takes room and may make the other one needed.
		boolean needV = false;
		boolean needH = false;
		for (int i = 0; i < 2; i++) {
			// needV comes from the pass before, so the second pass sees the room the vertical bar
			// takes.
			needH = total > w - (needV ? vw : 0);
			needV = rows > visibleRows(h - (needH ? hh : 0));
		}

		int vis = visibleRows(h - (needH ? hh : 0));
		int paneW = w - (needV ? vw : 0);

		if (needV) {
			// Clamped so a shorter list or a taller pane leaves no empty rows at the end: 30 rows,
			// 10 visible, first row 25 gives 20.
			m_vBar.setValues(Math.max(0, Math.min(m_firstRow, rows - vis)), vis, 0, rows);
			m_vBar.setBlockIncrement(Math.max(1, vis));
		} else {
			// Value 0 fires the listener, which sets m_firstRow back to 0 and refreshes.
			m_vBar.setValues(0, rows, 0, rows);
		}

		if (needH) {
			// Same clamp in pixels: the last column's right edge never moves left of the pane's
			// right edge.
			m_hBar.setValues(Math.max(0, Math.min(m_xOffset, total - paneW)), paneW, 0, total);
			m_hBar.setBlockIncrement(Math.max(1, paneW));
		} else {
			m_hBar.setValues(0, total, 0, total);
		}

		// setVisible revalidates: the pane is then resized.
		if (m_vBar.isVisible() != needV) {
			m_vBar.setVisible(needV);
		}
		if (m_hBar.isVisible() != needH) {
			m_hBar.setVisible(needH);
		}
	}

	/**
	 * The painted pane: draws the list into an image buffer when m_needRefresh is set,
	 * then draws the image.
	 */
	class ListPane extends JComponent {
		private BufferedImage m_image = null;

		ListPane() {
			setOpaque(true);
			// Focusable so that, after a press requests focus, key releases reach the keyReleased
			// hook.
			setFocusable(true);

			MouseAdapter ma = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					requestFocusInWindow();

					// Only x gets the scroll offset: columns scroll sideways, and the title does
					// not scroll down.
					int x = e.getX() + m_xOffset;
					int y = e.getY();
					// The subclass callbacks get events in this panel's coordinates.
					MouseEvent le = SwingUtilities.convertMouseEvent(ListPane.this, e,
							AtListCtrl.this);

					if (y < titleHeight()) {
						int edge = edgeAt(x);
						// Only the left button starts a drag; other presses on an edge go to
						// onTitleClicked.
						if (edge >= 0 && SwingUtilities.isLeftMouseButton(e)) {
							m_dragCol = edge;
							// Width minus press point, so the width stays as it is until the mouse
							// moves: pressing at 132 on a column 80 wide gives 52, and dragging to
							// 142 makes it 90.
							m_dragLeft = x - columnWidth[edge];
						} else {
							onTitleClicked(le, columnAt(x));
						}
						return;
					}

					// With no row height every press counts as below the last row.
					int row = heightPerLine > 0
							? m_firstRow + (y - titleHeight()) / heightPerLine
							: getRowCount();
					if (row < getRowCount()) {
						onItemClicked(le, row, columnAt(x));
					} else {
						onClientAreaClicked(le);
					}
				}

				public void mouseReleased(MouseEvent e) {
					// A release only ends a drag; nothing else is reported.
					if (m_dragCol >= 0) {
						m_dragCol = -1;
						updateCursor(e);
					}
				}

				public void mouseDragged(MouseEvent e) {
					if (m_dragCol >= 0) {
						columnWidth[m_dragCol] =
								Math.max(MIN_COLUMN_WIDTH, e.getX() + m_xOffset - m_dragLeft);
						refresh();
					}
				}

				public void mouseMoved(MouseEvent e) {
					updateCursor(e);
					AtListCtrl.this.mouseMoved(
							SwingUtilities.convertMouseEvent(ListPane.this, e, AtListCtrl.this));
				}

				public void mouseExited(MouseEvent e) {
					// While dragging, the resize cursor stays even outside the pane.
					if (m_dragCol < 0) {
						setCursorType(Cursor.DEFAULT_CURSOR);
					}
				}

				public void mouseWheelMoved(MouseWheelEvent e) {
					// Rows scrolled by the wheel; setValue clamps to the bar's range.
					m_vBar.setValue(m_vBar.getValue() + e.getUnitsToScroll());
				}
			};
			addMouseListener(ma);
			addMouseMotionListener(ma);
			addMouseWheelListener(ma);

			addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					AtListCtrl.this.keyReleased(e);
				}
			});

			addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					// onSized runs before the bars are worked out, so changes it makes to rows or
					// columns are counted.
					onSized();
					m_needRefresh = true;
					updateScrollBars();
					AtListCtrl.this.repaint();
				}
			});
		}

		// Makes the image buffer anew, of the pane's size.
		void newImage() {
			int w = getWidth();
			int h = getHeight();
			// A zero-sized pane has no buffer; paintComponent returns before drawing in that case.
			m_image = (w > 0 && h > 0) ? new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB) : null;
			m_needRefresh = true;
		}

		private void updateCursor(MouseEvent e) {
			// During a drag the resize cursor stays even below the title.
			boolean onEdge = m_dragCol >= 0
					|| (e.getY() < titleHeight() && edgeAt(e.getX() + m_xOffset) >= 0);
			setCursorType(onEdge ? Cursor.E_RESIZE_CURSOR : Cursor.DEFAULT_CURSOR);
		}

		private void setCursorType(int type) {
			// The cursor is only set on a change of type.
			if (type != m_cursorType) {
				m_cursorType = type;
				AtListCtrl.this.setCursor(type);
			}
		}

		protected void paintComponent(Graphics g) {
			int w = getWidth();
			int h = getHeight();
			if (w <= 0 || h <= 0) {
				return;
			}

			// A new size needs a new buffer, which newImage marks for redrawing.
			if (m_image == null || m_image.getWidth() != w || m_image.getHeight() != h) {
				newImage();
			}

			if (m_needRefresh) {
				// Bars first: their listeners clamp m_firstRow and m_xOffset before the rows are
				// drawn.
				updateScrollBars();
				drawList(w, h);
				m_needRefresh = false;
			}

			// The image covers the whole pane, as setOpaque(true) requires.
			g.drawImage(m_image, 0, 0, null);
		}

		private void drawList(int w, int h) {
			Graphics g = m_image.getGraphics();
			// The panel's font, not the pane's.
			g.setFont(AtListCtrl.this.getFont());
			FontMetrics fm = g.getFontMetrics();

			g.setColor(Color.white);
			g.fillRect(0, 0, w, h);

			int y = 0;
			if (hasTitle) {
				int th = titleHeight();
				g.setColor(Color.lightGray);
				// Fills the whole width, so the title right of the last column is painted too.
				g.fill3DRect(0, 0, w, th, true);

				int x = -m_xOffset;
				for (int col = 0; col < columnWidth.length; col++) {
					g.setColor(Color.lightGray);
					g.fill3DRect(x, 0, columnWidth[col], th, true);
					// Clipped to the cell so drawTitle cannot paint over its neighbours; the clip
					// is reset before the next cell.
					g.setClip(x, 0, columnWidth[col], th);
					drawTitle(g, fm, x, 0, columnWidth[col], th, col);
					g.setClip(null);
					x += columnWidth[col];
				}
				y = th;
			}

			int rows = getRowCount();
			// Stops after the last row or below the pane; the last, partly shown row is cut off by
			// the image.
			for (int row = m_firstRow; row < rows && y < h; row++) {
				int x = -m_xOffset;
				for (int col = 0; col < columnWidth.length; col++) {
					g.setClip(x, y, columnWidth[col], heightPerLine);
					drawItem(g, fm, x, y, columnWidth[col], heightPerLine, row, col);
					g.setClip(null);
					x += columnWidth[col];
				}
				y += heightPerLine;
			}

			// Releases the Graphics that getGraphics made.
			g.dispose();
		}
	}
}

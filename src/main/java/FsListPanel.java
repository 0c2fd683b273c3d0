/*
 * Draws the file list as a four-column table whose rows are the shared FsItemMgr entries in its
 * current order, with row number equal to list index. Mouse and key handlers keep the selection as
 * entry objects rather than row numbers, plus the last clicked index, which anchors Shift ranges
 * and arrow-key moves. Clicking a header resorts the manager by that column, and painting asks the
 * manager for the sort column and direction to draw the arrow. After each selection change the
 * client's updateActions is called so its actions follow the selection.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;

class FsListPanel extends AtListCtrl {
	/**
	 * Static, yet rebuilt from localized strings by each constructor; its index is the column
	 * number.
	 */
	static String[] m_head = null;

	// The application object.
	private FileTransferCli m_ftCli;

	// Store the file infos.(The item object in the list table)
	private FsItemMgr m_fileMgr = null;

	// Two pictures
	private Image m_receiveImage;

	private Image m_sendImage;

	// Right click the item popup this.
	JPopupMenu m_trigMnu;

	// store the selected fileinfo object.
	private Vector m_selectedList = new Vector();

	// store the index of the last selected item.
	// it's used in Shift+Click action.
	private int m_lastSeledIndex = -1;

	// store if the list can be multiple item selected.
	private boolean m_bMultiSel = false;

	/**
	 * Arial 12 elsewhere, Lucida 13 on Mac OS X.
	 */
	private Font m_font = null;

	public FsListPanel(FileTransferCli ftCli) {
		m_ftCli = ftCli;
		// Shares the client's manager, so items added or removed there show up here on the next
		// repaint.
		m_fileMgr = m_ftCli.m_fileMgr;
		m_receiveImage = MySystem.loadImage("receive");
		m_sendImage = MySystem.loadImage("fssend");

		if (!MySystem.IsMacOSX()) {
			m_font = new Font("Arial", Font.PLAIN, 12);
		} else {
			m_font = new Font("Lucida", Font.PLAIN, 13);
		}

		setFont(m_font);
		// Only logs when the font did not take; the panel keeps going with whatever font it has.
		if (getFont() == null || !getFont().equals(m_font)) {
			DumpMsg(0, "Why set font failed?" + m_font);
		}

		// heightPerLine, hasTitle and columnWidth are fields of AtListCtrl that drive its row
		// layout.
		heightPerLine = 18;
		hasTitle = true;
		m_head = new String[] {
				FtUtil.getString("head.filename"),
				FtUtil.getString("head.location"),
				FtUtil.getString("head.size"),
				FtUtil.getString("head.status")
		};

		// Starting widths total 750 pixels; onSized rescales them to the pane width.
		columnWidth = new int[] {
				140,
				370,
				100,
				140
		};

		setBorder(BorderFactory.createEmptyBorder(5 + 1, 3 + 1, 3 + 1, 3 + 1));
	}

	/**
	 * Draws a 7-by-7-pixel triangle with white and gray edges for a raised look: apex up when
	 * ascending, down when descending; offset and yoffset place it inside the header cell.
	 */
	private void drawSortDirectiveFlag(Graphics g, int col, int x, int y, int offset, int yoffset) {
		if (m_fileMgr.isAscend()) {
			g.setColor(Color.white);
			g.drawLine(x + offset, y + yoffset + 6, x + offset + 7, y + yoffset + 6);
			g.drawLine(x + offset + 4, y + yoffset, x + offset + 7, y + yoffset + 5);
			g.drawLine(x + offset + 4, y + yoffset + 1, x + offset + 7, y + yoffset + 5);

			g.setColor(Color.gray);
			g.drawLine(x + offset, y + yoffset + 5, x + offset + 3, y + yoffset);
			g.drawLine(x + offset + 1, y + yoffset + 5, x + offset + 3, y + yoffset);
		} else {
			g.setColor(Color.gray);
			g.drawLine(x + offset, y + yoffset, x + offset + 7, y + yoffset);
			g.drawLine(x + offset, y + yoffset + 1, x + offset + 3, y + yoffset + 6);
			g.drawLine(x + offset + 1, y + yoffset + 1, x + offset + 3, y + yoffset + 6);

			g.setColor(Color.white);
			g.drawLine(x + offset + 7, y + yoffset + 1, x + offset + 4, y + yoffset + 6);
			g.drawLine(x + offset + 6, y + yoffset + 1, x + offset + 4, y + yoffset + 6);
		}
	}

	public void onSized() {
		// Skips scaling until the pane has been laid out with a real width.
		if (m_lPane.getWidth() <= 0) {
			return;
		}

		// Leaves widths alone while a column border is being dragged.
		if (isDragging()) {
			return;
		}

		// The total header width can not ensure it is always is frame's width.
		// Need to multiple magnification percent.
		float totWidth = 0;
		int i = 0;

		// calculate the total width of the head
		for (i = 0; i < columnWidth.length; i++) {
			totWidth += columnWidth[i];
		}

		// Guards the division below; with no column width each factor becomes 1.
		if (totWidth <= 0) {
			totWidth = m_lPane.getWidth();
		}

		for (i = 0; i < columnWidth.length; i++) {
			// Each column keeps its share of the pane: widths 140, 370, 100, 140 (sum 750) in a
			// 1500-pixel pane become 280, 740, 200, 280. The compound assignment truncates back to
			// int, so the sum can come out a few pixels short.
			columnWidth[i] *= m_lPane.getWidth() / totWidth;
		}

		m_needRefresh = true;
	}

	public void mouseMoved(MouseEvent tme) {
	}

	public int getRowCount() {
		return m_fileMgr.getFileItemCount();
	}

	/**
	 * Rows and list indexes are the same; any row outside the list maps to -1.
	 */
	public int getIndexByRow(int row) {
		if (row >= 0 && row < m_fileMgr.getFileItemCount()) {
			return row;
		}

		return -1;
	}

	public int getRowByIndex(int index) {
		return index;
	}

	public void keyReleased(KeyEvent ke) {
		super.keyReleased(ke);

		// Up and Down move one row, Page Up and Page Down five; Left and Right scroll sideways
		// instead.
		switch (ke.getKeyCode()) {
			case KeyEvent.VK_UP:
				moveSelectedRow(-1);
				break;
			case KeyEvent.VK_PAGE_UP:
				moveSelectedRow(-5);
				break;
			case KeyEvent.VK_DOWN:
				moveSelectedRow(1);
				break;
			case KeyEvent.VK_PAGE_DOWN:
				moveSelectedRow(5);
				break;
			case KeyEvent.VK_LEFT:
				scrollHorizontally(false);
				break;
			case KeyEvent.VK_RIGHT:
				scrollHorizontally(true);
				break;
		}
	}

	protected void onClientAreaClicked(MouseEvent tme) {
		// Clicking empty space drops the whole selection before any popup is shown.
		if (m_selectedList.size() > 0) {
			m_selectedList.removeAllElements();
			m_ftCli.updateActions();
			repaint();
		}
		if ((MySystem.isRightMouseClick(tme.getModifiers()))) {
			// A new menu is built on every right click and added as a child only if not already
			// present.
			m_trigMnu = m_ftCli.createPopupMenu();

			Vector comps = new Vector();
			for (int i = 0; i < getComponentCount(); i++) {
				comps.add(getComponent(i));
			}
			if (!comps.contains(m_trigMnu)) {
				add(m_trigMnu);
			}

			m_trigMnu.show(this, tme.getX(), tme.getY());

			return;
		}
	}

	protected void onItemClicked(MouseEvent tme, int row, int col) {
		// A right click on an item shows the menu without touching the selection.
		if ((MySystem.isRightMouseClick(tme.getModifiers()))) {
			m_trigMnu = m_ftCli.createPopupMenu();

			m_trigMnu.show(this, tme.getX(), tme.getY());

			return;
		}

		int index = getIndexByRow(row);

		boolean bCtrlOrCmd = false;
		// The toggle modifier is Command on Mac OS X and Ctrl elsewhere.
		if (MySystem.IsMacOSX()) {
			bCtrlOrCmd = ((tme.getModifiers() & InputEvent.META_MASK) != 0);
		} else {
			bCtrlOrCmd = ((tme.getModifiers() & InputEvent.CTRL_MASK) != 0);
		}

		if (index >= 0) {
			if ((tme.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
				// A Shift range needs an existing selection and multi-select mode; it selects
				// every index from the anchor to the clicked one inclusive (anchor 2, click 5
				// selects 2 through 5) and leaves the anchor where it was.
				if (m_selectedList.size() > 0 && m_bMultiSel) {
					m_selectedList.removeAllElements();

					if (index < m_lastSeledIndex) {
						for (int i = index; i <= m_lastSeledIndex; i++) {
							FsItemInfo ii = m_fileMgr.GetFileItemByIndex(i);
							if (ii != null) {
								m_selectedList.addElement(ii);
							}
						}
					} else if (index > m_lastSeledIndex) {
						for (int i = m_lastSeledIndex; i <= index; i++) {
							FsItemInfo ii = m_fileMgr.GetFileItemByIndex(i);
							if (ii != null) {
								m_selectedList.addElement(ii);
							}
						}
					}
				} else {
					// Without those conditions Shift acts like a plain click and moves the anchor.
					m_selectedList.removeAllElements();
					FsItemInfo ii = m_fileMgr.GetFileItemByIndex(index);
					if (ii != null) {
						m_selectedList.addElement(ii);
					}

					m_lastSeledIndex = index;
				}
			} else {
				// not holding SHIFT key.
				if (bCtrlOrCmd) {
					// add to current selection if m_bMultiSel mode
					// or remove that selection from current list.
					// Keep record of current selection.

					if (!m_bMultiSel) {
						// In single-select mode the list is cleared first, so Ctrl-click leaves at
						// most one item selected.
						m_selectedList.removeAllElements();
					}

					FsItemInfo ii = m_fileMgr.GetFileItemByIndex(index);
					// Toggles the clicked entry: adds it if absent, removes it if present; the
					// anchor moves in both cases.
					if (m_selectedList.indexOf(ii) < 0) {
						if (ii != null) {
							m_selectedList.addElement(ii);
						}

						m_lastSeledIndex = index;
					} else {
						m_selectedList.removeElement(ii);

						m_lastSeledIndex = index;
					}
				} else {
					m_selectedList.removeAllElements();
					FsItemInfo ii = m_fileMgr.GetFileItemByIndex(index);
					if (ii != null) {
						m_selectedList.addElement(ii);
					}

					m_lastSeledIndex = index;
				}
			}
		} else {
			// A click on a row past the data clears the selection.
			if (m_selectedList.size() > 0) {
				m_selectedList.removeAllElements();
			}
		}

		m_ftCli.updateActions();

		repaint();
	}

	protected void onTitleClicked(MouseEvent tme, int index) {
		if (tme.isPopupTrigger())
			return;

		// Only four columns exist, so other title indexes are ignored.
		if (index < 0 || index >= 4)
			return;

		m_fileMgr.Resort((byte) index);

		repaint();
	}

	protected void drawTitle(Graphics g, FontMetrics fontMe, int x, int y, int w, int h, int col) {
		Color origColor = g.getColor();
		Shape origClip = g.getClip();
		Font origFont = g.getFont();

		g.setClip(x, y, w, h);

		g.setColor(Color.black);

		// True only for the column the manager is sorted by; that header keeps 10 pixels for the
		// arrow.
		boolean b = ((byte) col == m_fileMgr.getSortedFieldFlag());

		// There is left and right blank spaces in each column.
		int width = 2;

		// text baseline
		int base_y = (h - fontMe.getHeight()) / 2 + fontMe.getAscent();

		// Space kept for the sort arrow: 0 normally, 10 on the sorted column.
		int tiSelectedAt = 0;
		if (b) {
			tiSelectedAt = 10;
		}

		String strDotted = MySystem.getDottedString(fontMe, w - width * 2 - tiSelectedAt,
				m_head[col]);
		// Columns 0 and 1 are left-aligned and the rest right-aligned; width then becomes the
		// arrow's x offset, either just after the text or 10 pixels before the right edge.
		if (col <= 1) {
			g.drawString(strDotted, x + width, y + base_y);
			width += fontMe.stringWidth(strDotted) + 3;
		} else {
			g.drawString(strDotted, x + w - width - fontMe.stringWidth(strDotted) - tiSelectedAt,
					y + base_y);
			width = w - tiSelectedAt;
		}

		if (b) {
			int sortImageHeight = 7;
			// Centers the 7-pixel arrow vertically in the header.
			int sortImgY = (h - sortImageHeight) / 2;
			drawSortDirectiveFlag(g, col, x, y, width, sortImgY);
		}

		g.setFont(origFont);
		g.setClip(origClip);
		g.setColor(origColor);
	}

	protected void drawItem(Graphics g, FontMetrics fontMe, int x, int y, int w, int h, int row,
			int col) {
		Graphics2D g2 = (Graphics2D) g;

		Color origColor = g2.getColor();
		Shape origClip = g2.getClip();
		Font origFont = g2.getFont();

		// The cell is painted white before the empty-row check, so rows past the data show blank.
		g2.setColor(Color.white);
		g2.fillRect(x, y, w, h);
		g2.setColor(Color.black);

		int index = getIndexByRow(row);
		if (index < 0) {
			return;
		}

		FsItemInfo ii = m_fileMgr.GetFileItemByIndex(index);

		// There is left and right blank spaces in each column.
		int width = 8;

		// the first column leaves room for the icon
		if (col == 0) {
			width += 15;
		}

		// text baseline
		int base_y = (h - fontMe.getHeight()) / 2 + fontMe.getAscent();

		// Shown only if col matches none of the column constants.
		String item = "Unknown Col";
		switch (col) {
			case FsConst.COL_NAME:
				if (ii.image == FsConst.IMAGE_RECEIVE) {
					g2.drawImage(m_receiveImage, x + width - 15, y + 2, this);
				} else {
					g2.drawImage(m_sendImage, x + width - 15, y + 2, this);
				}

				item = ii.getUniqueName();
				break;
			case FsConst.COL_LOCATION:
				item = ii.getLocation();
				break;
			case FsConst.COL_SIZE:
				// Sizes are raw byte counts with a " B" suffix, with no KB or MB scaling.
				item = Long.toString(ii.getFileSize()) + " B";
				break;
			case FsConst.COL_STATUS:
				switch (ii.getStatus()) {
					case FsConst.RECEV_NOTSAVED:
						item = FtUtil.getString("status.not.saved");
						break;
					case FsConst.RECEV_REQUEST:
						item = FtUtil.getString("status.requesting");
						break;
					case FsConst.RECEV_SAVING:
						item = FtUtil.getString("status.saving");
						break;
					case FsConst.RECEV_SAVED:
						item = FtUtil.getString("status.saved");
						break;
					case FsConst.SHARE_OPEN:
						item = FtUtil.getString("status.open");
						break;
					case FsConst.SHARE_SHARING:
						item = FtUtil.getString("status.sharing");
						break;
					case FsConst.SHARE_SHARED:
						item = FtUtil.getString("status.shared");
						break;
					default:
						item = FtUtil.getString("status.unknown");
						break;
				}
				break;

		}

		String strDotted = "";
		if (col == 0) {
			// Column 0 loses the 23-pixel icon margin as well; abs keeps the width non-negative
			// when the column is narrower than 31 pixels.
			strDotted = MySystem.getDottedString(fontMe, Math.abs(w - 8 - width), item);
		} else {
			strDotted = MySystem.getDottedString(fontMe, w - 8, item);
		}

		g2.setColor(Color.black);
		// Only the name column gets the selection box: it spans the text plus 20 pixels, filled
		// dark with white text when selected and just outlined otherwise.
		if (col == 0) {
			Rectangle2D.Float boundRect =
					new Rectangle2D.Float(x + width - 2, y, fontMe.stringWidth(strDotted) + 20,
							h - 1);
			Stroke origStroke = g2.getStroke();
			if (indexIsSelected(index)) {
				g2.setColor(new Color(8, 36, 107));
				g2.fillRect(x + width - 2, y, fontMe.stringWidth(strDotted) + 20, h);
				g2.setColor(new Color(247, 219, 148));
				// A dash array of {1} alternates one-pixel dashes and gaps, giving a dotted
				// outline.
				Stroke dashStroke = new BasicStroke(1, BasicStroke.CAP_BUTT,
						BasicStroke.JOIN_MITER, 1, new float[] {
							1
						}, 0);
				g2.setStroke(dashStroke);
				g2.draw(boundRect);
				g2.setColor(Color.white);
			} else {
				Stroke dashStroke = new BasicStroke(1, BasicStroke.CAP_BUTT,
						BasicStroke.JOIN_MITER, 1, new float[] {
							1
						}, 0);
				g2.setStroke(dashStroke);
				g2.draw(boundRect);
			}

			// Puts the original stroke back so the text and later cells are not drawn dashed.
			g2.setStroke(origStroke);
		}

		// Right-aligned columns use width, 8 pixels here, as the right margin.
		if (col <= 1) {
			g2.drawString(strDotted, x + width, y + base_y);
		} else {
			g2.drawString(strDotted, x + w - width - fontMe.stringWidth(strDotted), y + base_y);
		}

		// Puts back the caller's font, clip and color so later cells start from the same state.
		g2.setFont(origFont);
		g2.setClip(origClip);
		g2.setColor(origColor);
	}

	public void setCursor(int mod) {
		m_ftCli.setCursor(new Cursor(mod));
	}

	/**
	 * Passing true asks the pane for a new backing image, as is needed after rows are removed.
	 */
	public void refreshUI(boolean bCreateNewImage) {
		m_needRefresh = true;

		if (bCreateNewImage) {
			m_lPane.newImage();
		}

		revalidate();
		repaint();
	}

	/**
	 * A null entry means everything was removed, so the whole selection is cleared.
	 */
	public void onFileItemRemoved(FsItemInfo ii) {
		if (ii != null) {
			m_selectedList.remove(ii);
		} else {
			m_selectedList.clear();
		}

		refreshUI(true);
	}

	/**
	 * The first entry in selection order, not the one with the lowest row.
	 */
	FsItemInfo GetCurrentFileItem() {
		if (m_selectedList.size() > 0) {
			return (FsItemInfo) m_selectedList.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns the live vector, so changes made by callers alter this panel's selection.
	 */
	public Vector getSelectedItems() {
		return m_selectedList;
	}

	/**
	 * Selection holds entry objects, so their rows are looked up again on each call and stay right
	 * after a resort; each call costs a list search per selected item.
	 */
	public boolean indexIsSelected(int index) {
		for (int i = 0; i < m_selectedList.size(); i++) {
			int idx = m_fileMgr.getFileItemIndex(m_selectedList.elementAt(i));
			if (idx == index) {
				return true;
			}
		}

		return false;
	}

	private void moveSelectedRow(int rowDelta) {
		// Records, before moving, whether the anchor could still go up or down.
		boolean bOldMoreSelect = (m_lastSeledIndex > 0);
		boolean bOldMoreBottom = (m_lastSeledIndex < m_fileMgr.getFileItemCount() - 1);

		// Out-of-range moves clamp to the first or last row only if the anchor was not already
		// there; with 3 items, Page Down from 1 gives 6 and clamps to 2, while Down from 2 gives 3
		// and selects nothing.
		m_lastSeledIndex = m_lastSeledIndex + rowDelta;
		m_selectedList.removeAllElements();

		if (m_lastSeledIndex >= 0 && m_lastSeledIndex < m_fileMgr.getFileItemCount()) {
			scrollToRow(getRowByIndex(m_lastSeledIndex));
		} else if (m_lastSeledIndex < 0) {
			if (bOldMoreSelect) {
				m_lastSeledIndex = 0;
				scrollToRow(getRowByIndex(m_lastSeledIndex));
			} else {
				m_lastSeledIndex = -1;
				scrollToRow(0);
			}
		} else if (m_lastSeledIndex >= m_fileMgr.getFileItemCount()) {
			if (bOldMoreBottom) {
				m_lastSeledIndex = m_fileMgr.getFileItemCount() - 1;
				scrollToRow(getRowByIndex(m_lastSeledIndex));
			} else {
				m_lastSeledIndex = m_fileMgr.getFileItemCount();
				scrollToRow(getRowCount());
			}
		}

		// Selects the entry at the new anchor only when it is a real row.
		if (m_lastSeledIndex >= 0 && m_lastSeledIndex < m_fileMgr.getFileItemCount()) {
			FsItemInfo ii = m_fileMgr.GetFileItemByIndex(m_lastSeledIndex);
			if (ii != null) {
				m_selectedList.addElement(ii);
			}
		}

		repaint();
	}

	public void repaint() {
		// Sets the refresh flag so AtListCtrl redraws its cached image rather than reusing it.
		m_needRefresh = true;

		super.repaint();
	}

	private void DumpMsg(int level, String msg) {
		// Prints only messages whose level is at most FtUtil.LOG_LEVEL, tagged with the class
		// name.
		if (level <= FtUtil.LOG_LEVEL) {
			FtUtil.DumpMsg("[FsListPanel] " + msg);
		}
	}
}

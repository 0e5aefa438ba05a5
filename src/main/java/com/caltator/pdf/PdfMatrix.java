package com.caltator.pdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Object used for laying out cells inside panels so that they fit inside a page.
 * <p>Margins are set first using the respective setter methods.</p>
 * <p>The columns are set up using a list of percentages for the width
 * of each column, added up to a hundred.</p>
 * <p>Cells are added one at a time, as they should be printed.</p>
 *
 */
public class PdfMatrix {

	private int m_pageWidth;
	private int m_pageLength;
	private int m_lMargin;
	private int m_rMargin;
	private int m_tMargin;
	private int m_bMargin;

	private List<PdfCell> m_cells;
	private int m_currPos;

	private int[] m_widths;
	private int[] m_offsetWidths;
	private int[] m_offsets;
	private int[] m_offsetMargins;
	private float m_currY;

	/**
	 * Widths are column percentages meant to add up to 100.
	 */
	public PdfMatrix(int [] widths) {
		m_widths = widths;
		m_cells = new ArrayList<PdfCell>();
	}

	public PdfMatrix() {
		m_cells = new ArrayList<PdfCell>();
	}

	public void setWidth(int pageWidth) {
		m_pageWidth = pageWidth;
	}

	public void setLength(int pageLength) {
		m_pageLength = pageLength;
	}

	public void setLeftMargin(int margin) {
		m_lMargin = margin;
	}

	public void setRightMargin(int margin) {
		m_rMargin = margin;
	}

	public void setTopMargin(int margin) {
		m_tMargin = margin;
	}

	public void setBottomMargin(int margin) {
		m_bMargin = margin;
	}

	public void addCell(PdfCell cell) {
		m_cells.add(cell);
	}

	/**
	 * Offsets are computed once before layout. Pages are produced until getNextPage() returns
	 * null.
	 */
	public List<PdfPanel> getPanels() throws PdfException, IOException {
		// init vars
		List<PdfPanel> retVal = new ArrayList<PdfPanel>();
		setOffsets();
		m_currPos = 0;

		// process
		PdfPanel panel;
		do {
			panel = getNextPage();
			if (panel != null) {
				retVal.add(panel);
			}
		} while (panel != null);

		return retVal;
	}

	public void setYCoord(float y) {
		m_currY = y;
	}

	/**
	 * Use "absolute" offsets.
	 * @param offsets start position of each column
	 */
	public void setAbsoluteOffsets(int[] offsets) {
		m_offsets = offsets;
		m_widths = offsets;
	}

	/**
	 * Each column spans up to the next offset; the last one runs to the right margin. Example:
	 * offsets {50, 200, 400}, page 595, right margin 45 -> widths 150, 200, 150. A single offset
	 * keeps width 0.
	 */
	private void recalculateOffsets() {
		for (int i=0; i<(m_offsets.length - 1); i++) {
			m_offsetWidths[i] = m_offsets[i + 1] - m_offsets[i];
		}

		int pos = m_offsets.length - 1;
		if (m_offsets.length > 1) {
			// gap is from the end of the line to the beginning of the last offset
			m_offsetWidths[pos] = m_pageWidth - m_rMargin - m_offsets[pos];
		}
	}

	/**
	 * Runs only while m_offsets is null, so later calls keep earlier offsets. Example: page 595,
	 * margins 50/45, widths {20, 30, 50} -> offsets 50, 150, 300 and widths 100, 150, 250. The
	 * last column takes whatever remains, so its percentage is ignored and rounding losses land
	 * there. A single column gets the full usable width.
	 */
	private void setOffsets() {
		if (m_offsets == null) {
			m_offsets = new int[m_widths.length];
			float[] tmpOffsetWidths = new float[m_widths.length];
			m_offsetWidths = new int[m_widths.length];

			// set first element
			tmpOffsetWidths[0] = (m_pageWidth - m_lMargin - m_rMargin);

			// set all elements except last
			for (int i=0; i<(m_widths.length - 1); i++) {
				tmpOffsetWidths[i] = ((m_pageWidth - m_lMargin - m_rMargin) / 100F) * m_widths[i];
			}
			// set offsets: first
			m_offsets[0] = m_lMargin;
			m_offsetWidths[0] = (int) tmpOffsetWidths[0];
			// set offsets: rest
			for (int j=1; j<(m_widths.length - 1); j++) {
				m_offsetWidths[j] = (int) tmpOffsetWidths[j];
				// offset i is equal to sum of lengths up to last
				m_offsets[j] = m_offsets[j - 1] + m_offsetWidths[j - 1];
			}

			if (m_widths.length > 1) {
				// set last
				// gap is from the end of the line to the beginning of the last offset
				m_offsetWidths[m_widths.length - 1] = m_pageWidth - m_rMargin -
						(m_offsets[m_widths.length - 2] + m_offsetWidths[m_widths.length - 2]);
				m_offsets[m_widths.length - 1] = m_offsets[m_widths.length - 2] + m_offsetWidths[m_widths.length - 2];
			}

		} else if (m_offsetWidths == null) {
			// if only offsets are defined, their widths are calculated
			m_offsetWidths = new int[m_offsets.length];
			recalculateOffsets();
		}
	}

	/**
	 * Lays rows until one does not fit completely; its leftovers are written back into m_cells and
	 * y resets to the top margin for the next page.
	 */
	private PdfPanel getNextPage() throws IOException, PdfException {
		PdfPanel retPanel = new PdfPanel(m_pageWidth, m_pageLength, m_lMargin, m_rMargin, m_tMargin, m_bMargin);
		StringBuilder retVal = new StringBuilder();
		boolean pageComplete = false;
		boolean rowComplete = false;

		while (pageComplete == false) {

			// get cells
			float currY = m_currY;
			PdfCell[] workset = this.getNextRow();
			// process cells first, so we can get maximum y movement
			PdfPanel[] panels = this.processRow(workset, currY);
			// get maximum y movement
			m_currY = this.getMaxCurrY(panels, currY);
			// do things with cells (and move current ypoint after the resultset)
			retVal.append(this.getContent(panels, retPanel));
			// finish row
			rowComplete = this.rowFinished(workset);
			if (rowComplete) {
				// Cells are consumed in groups of m_widths.length, in the order they were added.
				m_currPos += m_widths.length;
			}

			// partial x (exceeds page height) => set new y to top margin
			if (rowComplete == false) {
				// set current Y value of panel
				retPanel.setCurrY(m_currY);
				m_currY = m_tMargin;
				retPanel.setIsCompleted(true);
				pageComplete = true;
				this.transferPartialRow(workset);
			}
			// The page also ends once every cell has been placed.
			if (m_currPos > (m_cells.size() - 1)) {
				pageComplete = true;
			}
		}

		// last panel of an array of panels ...
		if ((retVal.toString().equals("") == true) && (rowComplete == true)) {
			// Nothing left to lay out, which tells getPanels() to stop.
			retPanel = null;
		} else {
			// set current Y value of panel
			if (retPanel.isCompleted() == false) {
				// page break case, value is already set
				retPanel.setCurrY(m_currY);
			}
			retPanel.addRaw(retVal.toString());
		}

		return retPanel;
	}

	/**
	 * Rows where no panel received content yield "" so no empty rows are emitted. Every column
	 * gets the same, already maximal y, so all of them end level.
	 */
	private String getContent(PdfPanel[] panels, PdfPanel pagePanel) {
		// check if anything was actually added to any of the panels,
		// so we don't add empty panels
		boolean hasContentInRow = false;
		int i;
		for (i=0; i<panels.length; i++) {

			// panels are equal to the number of columns
			// no panel means we have reached the last column
			if (panels[i] == null) {
				break;
			}

			if (panels[i].hasContent() == true) {
				hasContentInRow = true;
				break;
			}
		}

		if (hasContentInRow == true) {
			StringBuilder retVal = new StringBuilder();
			for (i=0; i<panels.length; i++) {

				// panels are equal to the number of columns
				// no panel means we have reached the last column
				if (panels[i] == null) {
					break;
				}

				// set content of panel to page panel
				panels[i].setCurrY(m_currY);
				retVal.append(panels[i].toString());

				// register fonts
				pagePanel.addFonts(panels[i].getFonts());
				// register images
				pagePanel.addImageRefs(panels[i].getImageRefs());
			}
			return retVal.toString();
		}

		// no content was added -> empty string
		return "";
	}

	/**
	 * processRow() replaces each content item with what panel.add() returned. Any non-null item
	 * left means the row continues on the next page.
	 */
	private boolean rowFinished(PdfCell[] row) {
		// check if there are any more cells to be added to the panels
		PdfCell cell;
		int i;
		for (i=0; i<row.length; i++) {
			cell = row[i];
			// panels are equal to the number of columns
			// no panel means we have reached the last column
			if (cell == null) {
				break;
			}

			// if there is content in any cell, then we obviously
			// have not finished the row
			Iterator<PdfContent> iterator = cell.getContent().iterator();
			while (iterator.hasNext()) {
				if (iterator.next() != null) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * When a row holds a keep-on-page cell and content is left over, the cells are restored from
	 * clones and blank panels are returned, moving the whole row to the next page. A row starting
	 * at the top margin is split anyway, since a new page gives it no more room.
	 */
	private PdfPanel[] processRow(PdfCell[] row, float currY) throws PdfException, IOException {
		PdfPanel[] panels = new PdfPanel[m_widths.length];
		PdfPanel[] blankPanels = null;
		PdfCell[] origCells = null;
		boolean keepOnPage = false;
		boolean fitsOnPage = true;
		for (int i=0; i<m_widths.length; i++) {

			if ((row[i] != null) && (row[i].getKeepOnPage() == true)) {
				// if cell is to be inserted to a new page
				// initialize problem handling variables
				keepOnPage = true;
				blankPanels = new PdfPanel[m_widths.length];
				origCells = new PdfCell[row.length];
				int j;
				for (j=0; j<row.length; j++) {
					// rows at the end of the cell list may be shorter than the column count
					origCells[j] = (row[j] != null) ? row[j].clone() : null;
				}
				// initialize panels to empty ones
				for (j=0; j<m_widths.length; j++) {
					blankPanels[j] = new PdfPanel(m_pageWidth, m_pageLength, m_offsets[i], m_offsetWidths[i], (int) currY, m_bMargin);
				}
				break;
			}

		}

		// process row cells
		for (int i=0; i<m_widths.length; i++) {

			if (row[i] == null) {
				break;
			}

			PdfPanel panel = new PdfPanel(m_pageWidth, m_pageLength, m_offsets[i], m_offsetWidths[i], (int) currY, m_bMargin);
			panels[i] = panel;

			panel.setBorder(row[i].getBorder());
			panel.setFill(row[i].getFill());

			List<PdfContent> insertions = row[i].getContent();
			PdfContent content = null;
			// Items are replaced in place so the leftover part stays in the cell for the next
			// page.
			for (int j=0; j<insertions.size(); j++) {
	 			content = insertions.get(j);
				content = panel.add(content);
				insertions.remove(j);
				insertions.add(j, content);
			}
			if (content != null) {
	 			if (keepOnPage == true) {
					fitsOnPage = false;
					break;
	 			}
			}
		}

		if ((fitsOnPage == false) && (currY > m_tMargin)) {
			// problem so far => reset cells to original state
			for (int i=0; i<row.length; i++) {
				row[i] = origCells[i];
			}
			return blankPanels;
		}
		return panels;
	}

	/**
	 * The next row starts below the tallest column.
	 */
	private float getMaxCurrY(PdfPanel[] panels, float currY) {
		float retVal = currY;
		for (PdfPanel panel : panels) {
			if (panel != null && panel.getCurrY() > retVal) {
				retVal = panel.getCurrY();
			}
		}
		return retVal;
	}

	/**
	 * Cells are cloned so layout mutates copies; m_cells changes only through
	 * transferPartialRow(). A short final row leaves trailing nulls.
	 */
	private PdfCell[] getNextRow() {
		// retrieve columns
		PdfCell[] retVal = new PdfCell[m_widths.length];
		int currPos = m_currPos;
		for (int i=0; i<m_widths.length; i++) {
			// we always create as many columns as we have widths for
			// if there is no cell to be inserted, a null element will be added
			if (currPos > m_cells.size() - 1) {
				// all cells are already in the inmediate resultset
				break;
			}
			retVal[i] = m_cells.get(currPos).clone();
			currPos++;
		}
		return retVal;
	}

	/**
	 * m_currPos is not advanced, so the next page starts with these leftover cells.
	 */
	private void transferPartialRow(PdfCell[] row) {
		for (int i=0; i<row.length; i++) {
			if (row[i] == null) {
				break;
			}
			m_cells.remove(m_currPos + i);
			m_cells.add(m_currPos + i, row[i]);
		}
	}

}

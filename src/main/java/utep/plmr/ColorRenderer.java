/*
 * Paints a table cell as an opaque label filled with the cell's Color value, optionally framed by
 * a matte border that follows the row's selection state.
 */
package utep.plmr;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a table cell filled with the run's colour, with a border when bordered.
 */
public class ColorRenderer extends JLabel implements TableCellRenderer {
	boolean isBordered;

	public ColorRenderer(boolean isBordered) {
		this.isBordered = isBordered;
		// Without opacity a JLabel paints no background, so the colour set for each cell would not
		// show.
		setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object color,
			boolean isSelected, boolean hasFocus, int row, int column) {
		setBackground((Color) color);
		if (isBordered)
			setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5,
					isSelected ? table.getSelectionBackground() : table.getBackground()));
		return this;
	}
}

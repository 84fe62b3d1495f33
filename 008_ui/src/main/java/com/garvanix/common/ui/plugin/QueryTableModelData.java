package com.garvanix.common.ui.plugin;

import com.garvanix.common.ui.UISimpleModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The rows (Object[], one cell per column; further cells are not shown) of the current page, the total number of
 * rows and the selection.
 */
public class QueryTableModelData extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	protected String[] columnNames = new String[0];
	protected List queryResult = new ArrayList();
	protected int totalSize;
	protected JTable table;

	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
		fireTableStructureChanged();
	}

	public void setTable(JTable table) {
		this.table = table;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public List getQueryResult() {
		return queryResult;
	}

	public void setQueryResult(List queryResult) {
		this.queryResult = queryResult == null ? new ArrayList() : queryResult;
		fireTableDataChanged();
	}

	/**
	 * @return the selected rows' indexes in the query result
	 */
	public int[] getSelectIndeces() {
		return table == null ? new int[0] : table.getSelectedRows();
	}

	public int getRowCount() {
		return queryResult.size();
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public Object getValueAt(int row, int column) {
		Object[] r = (Object[]) queryResult.get(row);
		return UISimpleModel.toText(column < r.length ? r[column] : null);
	}
}

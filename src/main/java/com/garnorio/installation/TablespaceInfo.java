/*
 * Holds a database together with a tablespace name and location; the values are set once in the
 * constructor, null included, and only read back.
 */
package com.garnorio.installation;

public class TablespaceInfo {
	
	private String database;
	private String tablespaceName;
	private String tablespaceLocation;
	
	public TablespaceInfo(String database, String tablespaceName, String tablespaceLocation) {
		super();
		this.database = database;
		this.tablespaceName = tablespaceName;
		this.tablespaceLocation = tablespaceLocation;
	}
	
	public String getDatabase() {
		return database;
	}
	public String getTablespaceName() {
		return tablespaceName;
	}
	public String getTablespaceLocation() {
		return tablespaceLocation;
	}
}

/*
 * Keeps menu entries as three arrays aligned by index, holding a label, a link path and a
 * permission name, and reads them by position through static getters.
 */
package main;

public abstract class Menu {
	
	/**
	 * All three arrays must stay the same length and order, because getSize counts only names and
	 * an index past any array's end throws ArrayIndexOutOfBoundsException.
	 */
	private static String names[] = { "новости", "люди", "задачи", "импорт",
		"права", "о проекте" }; 
	private static String refs[] = { "news", "users", "tasks",
		"import", "edit/permissions", "about"};
	private static String perms[] = { "isCanBrowse", "isCanViewUserList","isCanViewTaskList", 
		"isCanImportAll", "isCanModifyPerms", "isCanBrowse"};
	
	public static int getSize() {
		return names.length;
	}
	
	public static String getName(int n) {
		return names[n];
	}
	
	public static String getRef(int n) {
		return refs[n];
	}
	
	public static String getPerm(int n) {
		return perms[n];
	}

}

/*
 * Plain holder for one side-menu entry: an icon resource id, a title and a count of new messages,
 * each set and read as given.
 */
package com.valdatec.app.ui.support;

/**
 * 左侧菜单项：图标、标题和新消息数
 */
public class GuideMenuModel {

	private int menuIcon;
	private String menuTitle;
	private int newMessageNum;

	public int getMenuIcon() {
		return menuIcon;
	}

	public void setMenuIcon(int menuIcon) {
		this.menuIcon = menuIcon;
	}

	public String getMenuTitle() {
		return menuTitle;
	}

	public void setMenuTitle(String menuTitle) {
		this.menuTitle = menuTitle;
	}

	public int getNewMessageNum() {
		return newMessageNum;
	}

	public void setNewMessageNum(int newMessageNum) {
		this.newMessageNum = newMessageNum;
	}
}

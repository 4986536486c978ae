/*
 * A node in a display tree of devices and their channels; per the field comment, type 1 nodes are
 * devices and type 2 nodes are channels. Besides display data (title, level, saved level,
 * expanded, online) it holds a list of child nodes. setChilds(String) builds the channel children
 * from tcamars. addChild keeps titles unique, so setChilds(String) can be called again without
 * adding duplicate entries.
 */
package com.telnetro.models;

import java.util.ArrayList;
import java.util.List;

public class PeerState {

	private String TerminalName; // 设备名称
	private String TerminalNum;// 设备编号
	/**
	 * 1为当前类型为设备 2为当前类型为通道
	 */
	private int type;
	/**
	 * 
	 * 当前Peer在缩进后的级别
	 */
	private int level;
	
	/*用于保存没有展开之前的级别*/
	private int saveLevel;
	/**
	 * 表示该Peer的通道组织类型，大于15时生成8个通道，否则4个
	 * */
	private int tcamars;

	/**
	 * 给该Peer标上标题用于前台显示
	 */
	private String title;

	/**
	 * 当前Peer是否有下级
	 */
	private boolean hasChild;
	/**
	 * 当前Peer是否有上级
	 */
	private boolean hasParent;
	/**
	 * 当前Peer是否展开查看
	 */
	private boolean expanded;

	private boolean isonline = false;

	private PeerInfo peerInfo;

	/**
	 * 当前Peer下级
	 */
	private List<PeerState> childs = new ArrayList<PeerState>();

	private int groupId;
	private int parentId;

	private int chanId;
	private String groupName;
	private boolean iszong = false;
	private boolean levelChange = false;

	public String getTitle() {
		return title;
	}



	public void setTitle(String title) {
		this.title = title;
	}



	public int getChanId() {
		return chanId;
	}

	public void setChanId(int chanId) {
		this.chanId = chanId;
	}



	public boolean isLevelChange() {
		return levelChange;
	}

	public void setLevelChange(boolean levelChange) {
		this.levelChange = levelChange;
	}

	public boolean isIszong() {
		return iszong;
	}

	public int getSaveLevel() {
		return saveLevel;
	}

	public void setSaveLevel(int saveLevel) {
		this.saveLevel = saveLevel;
	}

	public void setIszong(boolean iszong) {
		this.iszong = iszong;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isIsonline() {
		return isonline;
	}

	public void setIsonline(boolean isonline) {
		this.isonline = isonline;
	}

	public List<PeerState> getChilds() {
		return childs;
	}

	/**
	 * The given list is stored as is, not copied, and later addChild calls add to it.
	 */
	public void setChilds(List<PeerState> childs) {
		this.childs = childs;
	}

	public void setChilds(String title) {
		// Children are added highest channel first. With tcamars 16 and title "Ch", the titles run
		// Ch8 down to Ch1 with chanId 7 down to 0; with tcamars 15 or less, only Ch4 to Ch1 are
		// added.
		if (tcamars > 15) {
			for (int i = 7; i >= 4; i--) {
				PeerState cs = new PeerState();
				cs.setType(2);
				// Each child copies this node's TerminalName, so the name must be set before this
				// call for the children to get it.
				cs.setTerminalName(TerminalName);
				cs.setChanId(i);
				cs.setTitle(title + (i + 1));
				addChild(cs);
			}
		}
		for (int i = 3; i >= 0; i--) {
			PeerState cs = new PeerState();
			cs.setType(2);
			cs.setTerminalName(TerminalName);
			cs.setChanId(i);
			cs.setTitle(title + (i + 1));
			addChild(cs);
		}
	}

	public PeerInfo getPeerInfo() {
		return peerInfo;
	}

	public void setPeerInfo(PeerInfo peerInfo) {
		this.peerInfo = peerInfo;
	}

	public boolean isHasParent() {
		return hasParent;
	}

	public void setHasParent(boolean hasParent) {
		this.hasParent = hasParent;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getTcamars() {
		return tcamars;
	}

	public void setTcamars(int tcamars) {
		this.tcamars = tcamars;
	}

	public String getTerminalName() {
		return TerminalName;
	}

	public void setTerminalName(String terminalName) {
		TerminalName = terminalName;
	}

	public String getTerminalNum() {
		return TerminalNum;
	}

	public void setTerminalNum(String terminalNum) {
		TerminalNum = terminalNum;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	/**
	 * Linear search by title: if a child already has ps's title, the existing child is kept and ps
	 * is dropped. An existing child with a null title makes this throw NullPointerException.
	 */
	public void addChild(PeerState ps) {
		for( PeerState pss : childs){
			if(pss.getTitle().equals(ps.getTitle())){
				return;
			}
		}
		this.childs.add(ps);
		// hasChild is set only here; clearChild and setChilds(List) leave it as it was.
		this.hasChild = true;
	}
	
	public void clearChild() {
		// Replaces the list rather than emptying it, so a list obtained earlier from getChilds
		// keeps its entries.
		this.childs = new ArrayList<PeerState>();
	}
}

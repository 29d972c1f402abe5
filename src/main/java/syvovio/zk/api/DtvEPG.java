/*
 * Holds one channel's guide entry. The name, number and playing flag live in EPG's fields, and the
 * playing flag is a string. The programme list is a field of this class.
 */
package syvovio.zk.api;

import java.util.List;

/**
 * 一个频道：频道名、频道号、是否正在播放，以及它的节目单
 * These accessors read and write the public fields declared in EPG.
 */
public class DtvEPG extends EPG {
	private static final long serialVersionUID = 1L;
	private List<DtvPrEPG> prList;

	public String getChName() {
		return chName;
	}

	public void setChName(String chName) {
		this.chName = chName;
	}

	public String getChId() {
		return chId;
	}

	public void setChId(String chId) {
		this.chId = chId;
	}

	public String getChIsPlaying() {
		return chIsPlaying;
	}

	public void setChIsPlaying(String chIsPlaying) {
		this.chIsPlaying = chIsPlaying;
	}

	public List<DtvPrEPG> getPrList() {
		return prList;
	}

	public void setPrList(List<DtvPrEPG> prList) {
		this.prList = prList;
	}
}

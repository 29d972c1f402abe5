/*
 * Provides setters and some getters over fields declared in App, so an AppItem is filled field by
 * field. Only name, package, size, system and version can be read back through this class.
 */
package syvovio.zk.api;

/**
 * 电视上的一个应用；字段在App中
 */
public class AppItem extends App {
	private static final long serialVersionUID = 1L;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppIsPay(String appIsPay) {
		// The value goes into App's appIspay field.
		this.appIspay = appIsPay;
	}

	public void setAppIcon(String appIcon) {
		this.appIcon = appIcon;
	}

	public void setShortText(String shortText) {
		this.shortText = shortText;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getAppPackeg() {
		return appPackeg;
	}

	public void setAppPackeg(String appPackeg) {
		this.appPackeg = appPackeg;
	}

	public void setAppPrice(String appPrice) {
		this.appPrice = appPrice;
	}

	public void setAppScore(String appScore) {
		this.appScore = appScore;
	}

	public String getAppSize() {
		return appSize;
	}

	public void setAppSize(String appSize) {
		this.appSize = appSize;
	}

	public void setAppState(String appState) {
		this.appState = appState;
	}

	public String getAppSystem() {
		return appSystem;
	}

	public void setAppSystem(String appSystem) {
		this.appSystem = appSystem;
	}

	public void setAppTime(String appTime) {
		this.appTime = appTime;
	}

	/**
	 * App has no appType field: the item's APP_TYPE is its type id.
	 */
	public void setAppType(String appType) {
		this.typeId = appType;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
}

/*
 * Stand-in for ShareSDK (cn.sharesdk.framework.Platform): no social platforms here; the class only
 * carries ShareParams, the content that ShareSDK.share hands to Android's share chooser.
 */
package cn.sharesdk.framework;

public abstract class Platform {

	/**
	 * 分享内容
	 */
	public static class ShareParams {
		private String title;
		private String titleUrl;
		private String text;
		private String imagePath;
		private String url;
		private String comment;
		private String site;
		private String siteUrl;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitleUrl() {
			return titleUrl;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getImagePath() {
			return imagePath;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getComment() {
			return comment;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

		public String getSite() {
			return site;
		}

		public void setSite(String site) {
			this.site = site;
		}

		public String getSiteUrl() {
			return siteUrl;
		}

		public void setSiteUrl(String siteUrl) {
			this.siteUrl = siteUrl;
		}
	}
}

// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): a link post, made by its Builder.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
	private final Uri contentUrl;
	private final Uri imageUrl;
	private final String contentDescription;

	private ShareLinkContent(Builder builder) {
		contentUrl = builder.contentUrl;
		imageUrl = builder.imageUrl;
		contentDescription = builder.contentDescription;
	}

	public static final class Builder {
		private Uri contentUrl;
		private Uri imageUrl;
		private String contentDescription;

		public Builder setContentUrl(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}

		public Builder setContentDescription(String contentDescription) {
			this.contentDescription = contentDescription;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}

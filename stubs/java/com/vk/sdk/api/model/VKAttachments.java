// Stand-in for the VK SDK (a sign-in service that cannot be had here): the attachments of a post or message.
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKAttachments extends ArrayList<VKAttachments.VKApiAttachment> {
	// Base of everything that can be attached (photos, links).
	public static abstract class VKApiAttachment {
	}
}

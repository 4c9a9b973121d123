// Stand-in for the VK SDK (a sign-in service that cannot be had here): the list of users a request answers with.
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKUsersArray extends ArrayList<VKApiUserFull> {
}

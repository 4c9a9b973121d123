/*
 * Stand-in server (see StandInServer): the settings the map screen's drawer changes — autosharing.
 */
package standin.server;

class MapMethods {
	static void register(final StandInServer server) {
		server.methods.put("set_autosharing", (session, arg) -> {
			session.user.put("autosharing", arg.getBoolean("enable"));
			return null;
		});
	}
}

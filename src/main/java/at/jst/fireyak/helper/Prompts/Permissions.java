package at.jst.fireyak.helper.Prompts;

/**
 * Held by MainActivity; the permission requests themselves are made in MainActivity.checkPermissions.
 */
public class Permissions {
}

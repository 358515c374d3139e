/*
 * Opens an address by starting a command picked from the lowercased os.name prefix; a failure to
 * start it is printed, not thrown.
 */
package unnamed;

/**
 * Hands an address to the system's web browser.
 */
final class BrowserLauncher
{
    static void open(String address)
    {
        String os = System.getProperty("os.name").toLowerCase();
        String[] command;
        if (os.startsWith("windows"))
            command = new String[] { "rundll32", "url.dll,FileProtocolHandler", address };
        else if (os.startsWith("mac"))
            command = new String[] { "open", address };
        else
            command = new String[] { "xdg-open", address };
        try {
            // Only the start is checked: the returned process is dropped, so the browser's exit
            // status is never read.
            Runtime.getRuntime().exec(command);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}

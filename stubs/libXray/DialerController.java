/*
 * Stand-in for the Xray core library's socket-protection callback (the gomobile-bound library is
 * on no registry): the core hands each outgoing socket's descriptor to the app to keep it out of
 * the VPN.
 */
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}

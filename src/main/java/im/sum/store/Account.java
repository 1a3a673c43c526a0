package im.sum.store;

import com.google.common.base.Optional;

import im.sum.connections.AccountConnections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One account of the app: its server node and key, login and session, security settings, and
 * its connections to the servers. An account with no login or session is empty (not logged in).
 */
public class Account {

    public AccountConnections connections;

    private volatile String currentNode;
    /** Server public key of each node. */
    private final Map<String, String> sessionKeyMap = new ConcurrentHashMap<>();
    private volatile String login;
    private volatile String sessionID;
    private volatile boolean connectionToContactsServerValid;

    private boolean web;
    private boolean blackBerry;
    private boolean windows;
    private boolean windowsPhone;
    private boolean macOS;
    private boolean ios;
    private boolean android;
    private boolean linux;
    private boolean autoDetectEnabled;
    private boolean isShowAdd;
    private boolean appPinCodeStatus;
    private boolean appFakePinStatus;
    private boolean appDestroyPinStatus;

    public Account(String node) {
        currentNode = node;
        connections = new AccountConnections(this);
    }

    public AccountConnections getConnections() {
        return connections;
    }

    public String getCurrentNode() {
        return currentNode;
    }

    public void setCurrentNode(String node) {
        currentNode = node;
    }

    /**
     * The key of the current node's server, once it has handed it out.
     */
    public Optional<String> getServerPublicKey() {
        return Optional.fromNullable(sessionKeyMap.get(currentNode));
    }

    public void setServerPublicKey(String key) {
        if (key == null) {
            sessionKeyMap.remove(currentNode);
        } else {
            sessionKeyMap.put(currentNode, key);
        }
    }

    public Map<String, String> getSessionKeyMap() {
        return sessionKeyMap;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public boolean isEmpty() {
        return login == null || sessionID == null;
    }

    public void setConnectionToContactsServerValid(boolean valid) {
        connectionToContactsServerValid = valid;
    }

    public boolean isWEB() {
        return web;
    }

    public void setWEB(boolean web) {
        this.web = web;
    }

    public boolean isBlackBerry() {
        return blackBerry;
    }

    public void setBlackBerry(boolean blackBerry) {
        this.blackBerry = blackBerry;
    }

    public boolean isWindows() {
        return windows;
    }

    public void setWindows(boolean windows) {
        this.windows = windows;
    }

    public boolean isWindowsPhone() {
        return windowsPhone;
    }

    public void setWindowsPhone(boolean windowsPhone) {
        this.windowsPhone = windowsPhone;
    }

    public boolean isMacOS() {
        return macOS;
    }

    public void setMacOS(boolean macOS) {
        this.macOS = macOS;
    }

    public boolean isIos() {
        return ios;
    }

    public void setIos(boolean ios) {
        this.ios = ios;
    }

    public boolean isAndroid() {
        return android;
    }

    public void setAndroid(boolean android) {
        this.android = android;
    }

    public boolean isLinux() {
        return linux;
    }

    public void setLinux(boolean linux) {
        this.linux = linux;
    }

    public boolean isAutoDetectEnabled() {
        return autoDetectEnabled;
    }

    public void setAutoDetectEnabled(boolean autoDetectEnabled) {
        this.autoDetectEnabled = autoDetectEnabled;
    }

    public void setIsShowAdd(boolean isShowAdd) {
        this.isShowAdd = isShowAdd;
    }

    public boolean isAppPinCodeStatus() {
        return appPinCodeStatus;
    }

    public void setAppPinCodeStatus(boolean status) {
        appPinCodeStatus = status;
    }

    public void setAppFakePinStatus(boolean status) {
        appFakePinStatus = status;
    }

    public void setAppDestroyPinStatus(boolean status) {
        appDestroyPinStatus = status;
    }

    /**
     * The account's login (requests that name the account use it).
     */
    @Override
    public String toString() {
        return String.valueOf(login);
    }
}

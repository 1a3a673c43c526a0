/*
 * Holds the state of one account and hands out the controllers that act on it. Login and session
 * id together decide isEmpty. The server public key is stored per node and read for whatever node
 * is current. Most fields are volatile or live in concurrent collections, so a value written on
 * one thread is seen by reads on another. The call controllers are made lazily under the account's
 * lock, one of each per account. Connections are made in the constructor, so they exist before any
 * login.
 */
package im.sum.store;

import android.graphics.drawable.Drawable;

import com.google.common.base.Optional;

import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.controllers.calls.CallsController;
import im.sum.p2p.controllers.GroupP2PController;
import im.sum.p2p.controllers.P2PController;

import im.sum.connections.AccountConnections;
import im.sum.data_types.api.devices.DeviceData;
import im.sum.controllers.ContactsController;
import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One account of the app: its server node and key, login and session, security settings, and
 * its connections to the servers. An account with no login or session is empty (not logged in).
 */
public class Account {

    /**
     * Made after every field initializer and after currentNode is set, so AccountConnections
     * receives this with its node already in place.
     */
    public AccountConnections connections;

    private volatile String currentNode;
    /** Server public key of each node. */
    private final Map<String, String> sessionKeyMap = new ConcurrentHashMap<>();
    private volatile String login;
    private volatile String sessionID;
    private volatile boolean connectionToContactsServerValid;
    private final List<DeviceData> deviceList = new CopyOnWriteArrayList<>();
    private final ContactsController contactsController = new ContactsController();
    private final Map<String, GroupData> groupsBuffer = new ConcurrentHashMap<>();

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
    private volatile String xLogin;
    private volatile String appPinCode;
    private volatile String appFakePin;
    private volatile String appDestroyPin;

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
        // Looks up the node current at call time. After setCurrentNode moves to a node with no
        // stored key, the result is absent, though the old node's key stays in the map.
        return Optional.fromNullable(sessionKeyMap.get(currentNode));
    }

    public void setServerPublicKey(String key) {
        // A null key removes the current node's entry instead of storing null, which
        // ConcurrentHashMap does not accept as a value.
        if (key == null) {
            sessionKeyMap.remove(currentNode);
        } else {
            sessionKeyMap.put(currentNode, key);
        }
    }

    /**
     * The live map is returned, so callers' changes go straight into the account.
     */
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
        // Both values are needed: an account with a login but no session yet counts as empty.
        return login == null || sessionID == null;
    }

    public void setConnectionToContactsServerValid(boolean valid) {
        connectionToContactsServerValid = valid;
    }

    public ContactsController getContactsController() {
        return contactsController;
    }

    /**
     * The contact with this login, from the contact list or found through the phone book; or null.
     */
    public Contact getContact(String login) {
        if (login == null) return null;
        // The contact list is searched first, so a login present in both buffers returns the
        // contact-list entry.
        Contact contact = contactsController.getContactsBuffer().get(login);
        return contact != null ? contact : contactsController.getPhoneBuffer().get(login);
    }

    /** Group chats by room id. */
    public Map<String, GroupData> getGroupsBuffer() {
        return groupsBuffer;
    }

    /** The account's devices as the server last listed them. */
    public List<DeviceData> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(List<DeviceData> devices) {
        // Readers may iterate while this runs, but clear and addAll are separate steps, so a
        // reader in between sees an empty list. A null devices argument throws after the list is
        // already cleared.
        deviceList.clear();
        deviceList.addAll(devices);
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

    public boolean isShowAdd() {
        return isShowAdd;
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

    public void setxLogin(String xLogin) {
        this.xLogin = xLogin;
    }

    public void setAppPinCode(String pin) {
        appPinCode = pin;
    }

    public void setAppFakePin(String pin) {
        appFakePin = pin;
    }

    public void setAppDestroyPin(String pin) {
        appDestroyPin = pin;
    }

    private CallsController callsController;
    private P2PController p2pController;
    private GroupP2PController groupP2PController;
    /**
     * One per account, made with it. Its current opponent belongs to this account alone.
     */
    private final Opponents opponents = new Opponents();

    public synchronized CallsController getCallsController() {
        // Synchronized on the account, so concurrent first calls still make only one controller.
        if (callsController == null) callsController = new CallsController(this);
        return callsController;
    }

    /** Made on first use; it listens to this account's messages connection. */
    public synchronized P2PController getP2PController() {
        if (p2pController == null) p2pController = new P2PController(this);
        return p2pController;
    }

    public synchronized GroupP2PController getGroupP2PController() {
        if (groupP2PController == null) groupP2PController = new GroupP2PController(this);
        return groupP2PController;
    }

    /** The group chat with this room id, or null. */
    public GroupData getGroup(String roomID) {
        // The null check comes first because ConcurrentHashMap.get throws on a null key.
        return roomID == null ? null : groupsBuffer.get(roomID);
    }

    public Opponents getOpponents() {
        return opponents;
    }

    /** The name the account shows as its own: its login. */
    public String getRealNick() {
        // Null while no login is set.
        return login;
    }

    /** The account's avatar from storage, or the default one. */
    public Drawable getAvatar() {
        Drawable avatar = Utils.getAvatarFromStorage(login);
        // Falls back to the default avatar when storage gives null.
        return avatar != null ? avatar : Resources.Avatar.SMALL_WHITE;
    }

    @Override
    public String toString() {
        // String.valueOf turns a missing login into the text "null", so this never returns null.
        return String.valueOf(login);
    }
}

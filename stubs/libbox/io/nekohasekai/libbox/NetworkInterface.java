// Stand-in for the sing-box libbox library (io.nekohasekai.libbox): a plain holder for one network
// interface as the app describes it to the engine. The stand-in engine never reads it.
package io.nekohasekai.libbox;

public final class NetworkInterface {
    private int index;
    private int mtu;
    private String name;
    private StringIterator addresses;
    private int flags;
    private int type;
    private StringIterator dnsServer;
    private boolean metered;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public StringIterator getAddresses() {
        return addresses;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public StringIterator getDnsServer() {
        return dnsServer;
    }

    public void setDnsServer(StringIterator dnsServer) {
        this.dnsServer = dnsServer;
    }

    public boolean getMetered() {
        return metered;
    }

    public void setMetered(boolean metered) {
        this.metered = metered;
    }
}

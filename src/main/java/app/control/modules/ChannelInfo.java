/*
 * Holds fixed details reported for one channel device: its channel count, serial number, article,
 * name and nickname. All values are set once in the constructor and only read afterwards.
 */
package app.control.modules;

public class ChannelInfo {
    // ========== fields ==========
    
    private final int
        channels, serialNumber;
    
    private final String
        article, name, nickName;
    
    
    // ========== constructor ==========
    
    public ChannelInfo(int channels, int serialNumber, String article, String name, String nickName) {
        this.channels = channels;
        this.serialNumber = serialNumber;
        this.article = article;
        this.name = name;
        this.nickName = nickName;
    }
    
    
    // ========== methods ==========
    
    public String getArticle() {
        return article;
    }
    
    public int getChannels() {
        return channels;
    }
    
    public String getName() {
        return name;
    }
    
    public String getNickName() {
        return nickName;
    }
    
    public int getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        // Includes every field, so logged instances can be told apart by serial number as well as
        // by name.
        return "Channels=" + channels + ", SerialNr=" + serialNumber
                + ", article=" + article + ", name=" + name + ", nickName=" + nickName;
    }
}

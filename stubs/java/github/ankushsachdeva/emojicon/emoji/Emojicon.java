// Replacement for the emojicon library (not served): one emoji.
package github.ankushsachdeva.emojicon.emoji;

public final class Emojicon {
    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}

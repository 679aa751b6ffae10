package com.telratro.android;

/** Lista de canais, filmes e séries. */
final class Playlist {
    private Playlist() {
    }

    static final class Entry {
        final String name;
        final String group;
        final String url;
        final String logo;
        /** 0 live, 1 movie, 2 series. */
        final byte kind;

        Entry(final String name, final String group, final String url, final String logo, final byte kind) {
            this.name = name;
            this.group = group;
            this.url = url;
            this.logo = logo;
            this.kind = kind;
        }
    }
}

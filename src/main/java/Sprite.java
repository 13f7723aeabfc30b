import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public static byte[] buffer = new byte[20480];
    public boolean fourByteMode = true;
    public boolean pending = false;
    public static boolean loadCharMaps = false;
    public static boolean advancesLoading = false;
    public byte[] frameAnchors;
    public short[] frameStarts;
    public byte[] frameBounds;
    public byte[] tileData;
    public short planeOffset1;
    public short planeOffset2;
    public short planeOffset3;
    public short entryCount;
    public short entryXOffset;
    public short entryYOffset;
    public short entryFlagOffset;
    public short[] groupStarts;
    public byte[] entryData;
    public char[][] charMaps;
    public int charMapIndex;
    public int layerCount;
    public int currentLayer = -1;
    public short pixelFormat;
    public Image[][][] images;
    public byte[] frameMasks;
    public static boolean computeBounds;
    public static int lastTextWidth;
    public static int lastBlockHeight;
    public static int textStart;
    public static int textEnd;
    public static byte[][] glyphs;
    public static int colorIndex;
    public static byte charSpacing;
    public static final int[] palettes = {12428, 16777215, 12428, 16777215, 8258, 13041663, 12428, 16777215, 12428, 16777215, 534594, 3242421, 0, 16711696};
    public static int[] lineBreaks;
    private int lineSpacing = 0;

    static {
        textStart = -1;
        textEnd = -1;
        glyphs = new byte[256][];
        colorIndex = 0;
        charSpacing = 0;
        lineBreaks = new int[50];
    }

    public final void loadSprite(byte[] data, int offset, int layerMask, boolean mirrored) {
        try {
            // skip the header
            offset += 6;
            short moduleCount = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            if (moduleCount > 0) {
                if (this.fourByteMode) {
                    this.frameAnchors = new byte[(moduleCount << 2)];
                } else {
                    this.frameAnchors = new byte[(moduleCount << 1)];
                }
                System.arraycopy(data, offset, this.frameAnchors, 0, this.frameAnchors.length);
                offset += this.frameAnchors.length;
            }
            short tileCount = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            if (tileCount > 0) {
                this.tileData = new byte[(tileCount << 2)];
                this.planeOffset1 = tileCount;
                this.planeOffset2 = (short) (tileCount << 1);
                this.planeOffset3 = (short) (tileCount * 3);
                System.arraycopy(data, offset, this.tileData, 0, this.tileData.length);
                offset += this.tileData.length;
            }
            short frameCount = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            if (frameCount > 0) {
                this.frameStarts = new short[(frameCount + 1)];
                for (int frame = 0; frame < frameCount; frame++) {
                    this.frameStarts[frame] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                }
                this.frameStarts[frameCount] = tileCount;
                if (computeBounds) {
                    this.frameBounds = new byte[(frameCount << 2)];
                    for (int frame = 0; frame < frameCount; frame++) {
                        byte partCount = (byte) (this.frameStarts[frame + 1] - this.frameStarts[frame]);
                        int boundsOffset = frame << 2;
                        this.frameBounds[boundsOffset] = -1;
                        this.frameBounds[boundsOffset + 1] = -1;
                        this.frameBounds[boundsOffset + 2] = 0;
                        this.frameBounds[boundsOffset + 3] = 0;
                        for (int part = 0; part < partCount; part++) {
                            int tileIndex = this.frameStarts[frame] + part;
                            int module = this.tileData[tileIndex] & 255;
                            byte partX = this.tileData[tileIndex + this.planeOffset1];
                            byte partY = this.tileData[tileIndex + this.planeOffset2];
                            if (this.fourByteMode) {
                                if (this.frameBounds[boundsOffset] > partX) {
                                    this.frameBounds[boundsOffset] = partX;
                                }
                                if (this.frameBounds[boundsOffset + 1] > partY) {
                                    this.frameBounds[boundsOffset + 1] = partY;
                                }
                                if (this.frameBounds[boundsOffset + 2] + this.frameBounds[boundsOffset] < partX + this.frameAnchors[(module << 2) + 2]) {
                                    this.frameBounds[boundsOffset + 2] = (byte) (partX + this.frameAnchors[(module << 2) + 2] - this.frameBounds[boundsOffset]);
                                }
                                if (this.frameBounds[boundsOffset + 3] + this.frameBounds[boundsOffset + 1] < partY + this.frameAnchors[(module << 2) + 3]) {
                                    this.frameBounds[boundsOffset + 3] = (byte) (partY + this.frameAnchors[(module << 2) + 3] - this.frameBounds[boundsOffset + 1]);
                                }
                            } else {
                                if (this.frameBounds[boundsOffset] > partX) {
                                    this.frameBounds[boundsOffset] = partX;
                                }
                                if (this.frameBounds[boundsOffset + 1] > partY) {
                                    this.frameBounds[boundsOffset + 1] = partY;
                                }
                                if (this.frameBounds[boundsOffset + 2] + this.frameBounds[boundsOffset] < partX + this.frameAnchors[module << 1]) {
                                    this.frameBounds[boundsOffset + 2] = (byte) (partX + this.frameAnchors[module << 1] - this.frameBounds[boundsOffset]);
                                }
                                if (this.frameBounds[boundsOffset + 3] + this.frameBounds[boundsOffset + 1] < partY + this.frameAnchors[(module << 1) + 1]) {
                                    this.frameBounds[boundsOffset + 3] = (byte) (partY + this.frameAnchors[(module << 1) + 1] - this.frameBounds[boundsOffset + 1]);
                                }
                            }
                        }
                        this.frameBounds[boundsOffset] = (byte) ((this.frameBounds[boundsOffset] << 4) / 11);
                        this.frameBounds[boundsOffset + 1] = (byte) ((this.frameBounds[boundsOffset + 1] << 4) / 11);
                        this.frameBounds[boundsOffset + 2] = (byte) ((this.frameBounds[boundsOffset + 2] << 4) / 11);
                        this.frameBounds[boundsOffset + 3] = (byte) ((this.frameBounds[boundsOffset + 3] << 4) / 11);
                    }
                }
            }
            short totalEntries = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            if (totalEntries > 0) {
                this.entryCount = totalEntries;
                this.entryXOffset = (short) (totalEntries << 1);
                this.entryYOffset = (short) (totalEntries * 3);
                this.entryFlagOffset = (short) (totalEntries << 2);
                this.entryData = new byte[(totalEntries * 5)];
                System.arraycopy(data, offset, this.entryData, 0, this.entryData.length);
                offset += this.entryData.length;
            }
            short groupCount = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            if (groupCount > 0) {
                this.groupStarts = new short[(groupCount + 1)];
                for (int group = 0; group < groupCount; group++) {
                    this.groupStarts[group] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                }
                this.groupStarts[groupCount] = totalEntries;
            }
            if (advancesLoading) {
                GloftMI3.gameCanvas.advanceLoading();
            }
            this.frameMasks = buildPixelMask(mirrored);
            if (advancesLoading) {
                GloftMI3.gameCanvas.advanceLoading();
            }
            offset += 2;
            this.layerCount = data[offset++] & 255;
            GameCanvas.paletteChunks = new byte[this.layerCount][];
            int colorCount = data[offset++] & 255;
            if (this.fourByteMode) {
                if (this.images == null) {
                    this.images = new Image[this.layerCount][1][];
                    if (this.images[0][0] == null) {
                        this.images[0][0] = new Image[4];
                    }
                    for (int layer = 0; layer < this.layerCount; layer++) {
                        if ((layerMask & (1 << layer)) != 0) {
                            if (this.images[layer][0] == null) {
                                this.images[layer][0] = new Image[4];
                            }
                            if (this.currentLayer < 0) {
                                this.currentLayer = layer;
                            }
                        }
                    }
                }
            } else if (this.images == null) {
                this.images = new Image[this.layerCount][][];
            }
            this.charMapIndex = -1;
            if (loadCharMaps) {
                loadCharMaps = false;
                this.charMaps = new char[3][];
                for (int mapIndex = 0; mapIndex < 3; mapIndex++) {
                    byte[] mapData = GameCanvas.resources[mapIndex + 1];
                    if (mapData != null) {
                        this.charMaps[mapIndex] = new char[moduleCount];
                        for (int module = 0; module < moduleCount; module++) {
                            this.charMaps[mapIndex][module] = (char) module;
                        }
                        int pos = 0;
                        while (pos < mapData.length) {
                            int from = (mapData[pos++] & 255) + ((mapData[pos++] & 255) << 8);
                            int to = (mapData[pos++] & 255) + ((mapData[pos++] & 255) << 8);
                            this.charMaps[mapIndex][from] = (char) to;
                            if (!this.fourByteMode) {
                                this.frameMasks[to] = this.frameMasks[from];
                            }
                        }
                    }
                }
            }
            if (!this.fourByteMode) {
                for (int layer = this.layerCount - 1; layer >= 0; layer--) {
                    if ((layerMask & (1 << layer)) != 0) {
                        this.images[layer] = new Image[moduleCount][];
                        if (this.currentLayer < 0) {
                            this.currentLayer = layer;
                        }
                    }
                }
                for (int module = 0; module < moduleCount; module++) {
                    int transformCount = 4;
                    while (transformCount >= 0 && (this.frameMasks[module] & (1 << transformCount)) == 0) {
                        transformCount--;
                    }
                    transformCount++;
                    for (int layer = this.layerCount - 1; layer >= 0; layer--) {
                        if ((layerMask & (1 << layer)) != 0) {
                            this.images[layer][module] = new Image[transformCount];
                        }
                    }
                }
            }
            for (int layer = 0; layer < this.layerCount; layer++) {
                if (this.images[layer] == null) {
                    offset += colorCount * 2;
                } else if ((layerMask & (1 << layer)) != 0) {
                    GameCanvas.pngPos = 33;
                    int chunkStart = GameCanvas.pngPos;
                    GameCanvas.beginChunk(4, colorCount * 3);
                    GameCanvas.paletteBuffer = new byte[colorCount];
                    for (int paletteEntry = 0; paletteEntry < colorCount; paletteEntry++) {
                        short color = (short) (data[offset++] & 255 | (data[offset++] & 255) << 8);
                        GameCanvas.pngBuffer[GameCanvas.pngPos++] = (byte) (((color & 3840) >>> 8) * 17);
                        GameCanvas.pngBuffer[GameCanvas.pngPos++] = (byte) (((color & 240) >>> 4) * 17);
                        GameCanvas.pngBuffer[GameCanvas.pngPos++] = (byte) ((color & 15) * 17);
                        GameCanvas.paletteBuffer[paletteEntry] = (byte) (((color & 61440) >> 12) * 17);
                        if (GameCanvas.paletteBuffer[paletteEntry] == 0) {
                            GameCanvas.hasTransparency = true;
                        }
                    }
                    GameCanvas.appendInt(GameCanvas.crc32(GameCanvas.pngBuffer, GameCanvas.crcStart, GameCanvas.pngPos - GameCanvas.crcStart, 0));
                    if (GameCanvas.hasTransparency) {
                        GameCanvas.beginChunk(8, colorCount);
                        System.arraycopy(GameCanvas.paletteBuffer, 0, GameCanvas.pngBuffer, GameCanvas.pngPos, colorCount);
                        GameCanvas.pngPos += GameCanvas.paletteBuffer.length;
                        GameCanvas.appendInt(GameCanvas.crc32(GameCanvas.pngBuffer, GameCanvas.crcStart, GameCanvas.pngPos - GameCanvas.crcStart, 0));
                    }
                    GameCanvas.paletteLength = GameCanvas.pngPos - chunkStart;
                    GameCanvas.paletteChunks[layer] = new byte[GameCanvas.paletteLength];
                    System.arraycopy(GameCanvas.pngBuffer, chunkStart, GameCanvas.paletteChunks[layer], 0, GameCanvas.paletteLength);
                } else {
                    offset += colorCount * 2;
                }
            }
            this.pixelFormat = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            short width = 0;
            short height = 0;
            if (this.fourByteMode && moduleCount > 0) {
                offset += 2;
                width = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                height = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            }
            if (advancesLoading) {
                GloftMI3.gameCanvas.advanceLoading();
            }
            if (this.fourByteMode) {
                for (int transform = 0; transform < 4; transform++) {
                    if (((1 << transform) & this.frameMasks[0]) != 0) {
                        byte[] pixels = decodePixels(data, offset, width, height);
                        for (int layer = 0; layer < this.layerCount; layer++) {
                            if ((layerMask & (1 << layer)) != 0 && width != 0 && height != 0) {
                                this.images[layer][0][transform] = GameCanvas.createImage(layer, false, pixels, width, height, transform);
                            }
                        }
                    }
                }
            } else {
                for (int module = 0; module < moduleCount; module++) {
                    short dataSize = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                    int moduleWidth = this.frameAnchors[(module << 1)] & 255;
                    int moduleHeight = this.frameAnchors[(module << 1) + 1] & 255;
                    byte[] pixels = null;
                    for (int transform = 0; transform < 4; transform++) {
                        int transformBit = 1 << transform;
                        if ((transformBit & this.frameMasks[module]) != 0) {
                            if (pixels == null) {
                                pixels = decodePixels(data, offset, moduleWidth, moduleHeight);
                            }
                            for (int layer = 0; layer < this.layerCount; layer++) {
                                if ((layerMask & (1 << layer)) != 0 && moduleWidth != 0 && moduleHeight != 0) {
                                    this.images[layer][module][transform] = GameCanvas.createImage(layer, false, pixels, moduleWidth, moduleHeight, transform);
                                }
                            }
                        }
                    }
                    offset += dataSize;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.frameMasks = null;
        GameCanvas.paletteChunks = null;
        GameCanvas.paletteBuffer = null;
        GameCanvas.hasTransparency = false;
        advancesLoading = false;
        System.gc();
    }

    private byte[] buildPixelMask(boolean mirrored) {
        short moduleCount = this.frameAnchors != null ? (short) (this.frameAnchors.length >> 1) : 0;
        short tileCount = this.tileData != null ? (short) (this.tileData.length >> 2) : 0;
        int groupCount = this.groupStarts != null ? this.groupStarts.length - 1 : 0;
        byte[] masks = new byte[moduleCount];
        if (groupCount == 0) {
            if (tileCount == 0) {
                for (int i = 0; i < moduleCount; i++) {
                    masks[i] = decodeFlag(0);
                }
            } else {
                for (int i = 0; i < this.tileData.length >> 2; i++) {
                    int flags = this.tileData[i + this.planeOffset3] & 255;
                    int tile = this.tileData[i] & 255;
                    masks[tile] = (byte) (masks[tile] | decodeFlag(flags & 3));
                }
            }
        } else {
            for (int i = 0; i < groupCount; i++) {
                short start = this.groupStarts[i];
                for (int entry = 0; entry < this.groupStarts[i + 1] - this.groupStarts[i]; entry++) {
                    int entryIndex = start + entry;
                    int entryFlags = this.entryData[entryIndex + this.entryFlagOffset] & 255;
                    int frame = this.entryData[entryIndex] & 255 | ((entryFlags & 192) << 2);
                    int firstTile = this.frameStarts[frame] & 0xFFFF;
                    for (int part = 0; part < this.frameStarts[frame + 1] - this.frameStarts[frame]; part++) {
                        int tileIndex = firstTile + part;
                        int tileFlags = this.tileData[tileIndex + this.planeOffset3] & 255;
                        int module = this.tileData[tileIndex] & 255;
                        masks[module] = (byte) (masks[module] | decodeFlag(tileFlags & 3));
                        masks[module] = (byte) (masks[module] | decodeFlag(entryFlags & 3));
                    }
                }
            }
        }
        if (mirrored) {
            // mirror the masks: swap bits 0/1 and 2/3 in
            for (int i = 0; i < moduleCount; i++) {
                byte mask = masks[i];
                if ((masks[i] & 1) != 0) {
                    mask = (byte) (mask | 2);
                }
                if ((masks[i] & 2) != 0) {
                    mask = (byte) (mask | 1);
                }
                if ((masks[i] & 4) != 0) {
                    mask = (byte) (mask | 8);
                }
                if ((masks[i] & 8) != 0) {
                    mask = (byte) (mask | 4);
                }
                masks[i] = mask;
            }
        }
        return masks;
    }

    private static byte decodeFlag(int flip) {
        switch (flip) {
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 8;
            default:
                return 1;
        }
    }

    public final int getEntryByte(int animIndex, int frame) {
        return 255 & this.entryData[(this.groupStarts[animIndex] + frame) + this.entryCount];
    }

    public final void computeEntryBounds(int[] bounds, int animIndex, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        int entry = this.groupStarts[animIndex] + frame;
        int frameLow = this.entryData[entry] & 255;
        int frameHigh = (this.entryData[entry + this.entryFlagOffset] & 192) << 2;
        if ((flags & 32) != 0) {
            if ((flags & 1) != 0) {
                offsetX += this.entryData[entry + this.entryXOffset];
            } else {
                offsetX -= this.entryData[entry + this.entryXOffset];
            }
            if ((flags & 2) != 0) {
                offsetY += this.entryData[entry + this.entryYOffset];
            } else {
                offsetY -= this.entryData[entry + this.entryYOffset];
            }
        }
        computePartBounds(bounds, frameLow | frameHigh, x, y, flags ^ (this.entryData[entry + this.entryFlagOffset] & 255 & 15), offsetX, offsetY);
    }

    public final void computePartBounds(int[] bounds, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        int boundsOffset = frame << 2;
        byte left = this.frameBounds[boundsOffset];
        byte top = this.frameBounds[boundsOffset + 1];
        byte width = this.frameBounds[boundsOffset + 2];
        byte height = this.frameBounds[boundsOffset + 3];
        int leftOffset = (flags & 1) != 0 ? offsetX + (left + width) : offsetX - left;
        int topOffset = (flags & 2) != 0 ? offsetY + (top + height) : offsetY - top;
        bounds[0] = x - (leftOffset << 8);
        bounds[1] = y - (topOffset << 8);
        bounds[2] = bounds[0] + (width << 8);
        bounds[3] = bounds[1] + (height << 8);
    }

    public final void computeFrameBounds(int[] bounds, int module, int x, int y) {
        if (this.fourByteMode) {
            module <<= 2;
        } else {
            module <<= 1;
        }
        bounds[0] = x;
        bounds[1] = y;
        if (this.fourByteMode) {
            bounds[2] = x + ((this.frameAnchors[module + 2] & 255) << 8);
            bounds[3] = y + ((this.frameAnchors[module + 3] & 255) << 8);
            return;
        }
        bounds[2] = x + ((this.frameAnchors[module] & 255) << 8);
        bounds[3] = y + ((this.frameAnchors[module + 1] & 255) << 8);
    }

    public final void drawEntry(Graphics graphics, int animIndex, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        int entry = this.groupStarts[animIndex] + frame;
        frame = this.entryData[entry] & 255;
        int frameHigh = (this.entryData[entry + this.entryFlagOffset] & 192) << 2;
        if ((flags & 32) != 0) {
            if ((flags & 1) != 0) {
                offsetX += (this.entryData[entry + this.entryXOffset] * 11) >> 4;
            } else {
                offsetX -= (this.entryData[entry + this.entryXOffset] * 11) >> 4;
            }
            if ((flags & 2) != 0) {
                offsetY += (this.entryData[entry + this.entryYOffset] * 11) >> 4;
            } else {
                offsetY -= (this.entryData[entry + this.entryYOffset] * 11) >> 4;
            }
        }
        frame |= frameHigh;
        if (this.fourByteMode) {
            drawFrame(graphics, frame, x - offsetX, y - offsetY, flags ^ (this.entryData[entry + this.entryFlagOffset] & 255 & 15), offsetX, offsetY);
            return;
        }
        int partCount = this.frameStarts[frame + 1] - this.frameStarts[frame];
        int drawFlags = flags ^ (this.entryData[entry + this.entryFlagOffset] & 255 & 15);
        int baseX = x - offsetX;
        int baseY = y - offsetY;
        int part = 0;
        while (part < partCount) {
            int tileIndex = this.frameStarts[frame] + part;
            int drawX = baseX;
            int drawY = baseY;
            int tileFlags = this.tileData[tileIndex + this.planeOffset3] & 255;
            int module = this.tileData[tileIndex] & 255;
            if ((drawFlags & 1) != 0) {
                drawX -= this.tileData[tileIndex + this.planeOffset1] + (this.frameAnchors[module << 1] & 255);
            } else {
                drawX += this.tileData[tileIndex + this.planeOffset1];
            }
            if ((drawFlags & 2) != 0) {
                drawY -= this.tileData[tileIndex + this.planeOffset2] + (this.frameAnchors[(module << 1) + 1] & 255);
            } else {
                drawY += this.tileData[tileIndex + this.planeOffset2];
            }
            int transform = ((drawFlags ^ (tileFlags & 15)) & 3);
            try {
                if (this.charMapIndex >= 0) {
                    graphics.drawImage(this.images[this.currentLayer][this.charMaps[this.charMapIndex][module]][transform], drawX, drawY, 0);
                } else {
                    graphics.drawImage(this.images[this.currentLayer][module][transform], drawX, drawY, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            part++;
        }
    }

    public final void drawFrame(Graphics graphics, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        int partCount = this.frameStarts[frame + 1] - this.frameStarts[frame];
        for (int part = 0; part < partCount; part++) {
            if (this.fourByteMode) {
                drawPart(graphics, frame, part, x, y, flags);
            } else {
                int index = this.frameStarts[frame] + part;
                int drawX = x;
                int drawY = y;
                int tileFlags = this.tileData[index + this.planeOffset3] & 255;
                int module = this.tileData[index] & 255;
                if ((flags & 1) != 0) {
                    drawX -= this.tileData[index + this.planeOffset1] + (this.frameAnchors[module << 1] & 255);
                } else {
                    drawX += this.tileData[index + this.planeOffset1];
                }
                if ((flags & 2) != 0) {
                    drawY -= this.tileData[index + this.planeOffset2] + (this.frameAnchors[(module << 1) + 1] & 255);
                } else {
                    drawY += this.tileData[index + this.planeOffset2];
                }
                int transform = ((flags ^ (tileFlags & 15)) & 7);
                try {
                    if (this.charMapIndex < 0) {
                        graphics.drawImage(this.images[this.currentLayer][module][transform], drawX, drawY, 0);
                    } else {
                        graphics.drawImage(this.images[this.currentLayer][this.charMaps[this.charMapIndex][module]][transform], drawX, drawY, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void drawPart(Graphics graphics, int frame, int part, int x, int y, int flags) {
        int tileIndex = this.frameStarts[frame] + part;
        int tileFlags = this.tileData[tileIndex + this.planeOffset3] & 3;
        int module = this.tileData[tileIndex] & 255;
        int moduleWidth = 0;
        int moduleHeight = 0;
        if (this.fourByteMode) {
            int anchor = module << 2;
            moduleWidth = this.frameAnchors[anchor + 2] & 255;
            moduleHeight = this.frameAnchors[anchor + 3] & 255;
        } else {
            int anchor = module << 1;
            moduleWidth = this.frameAnchors[anchor] & 255;
            moduleHeight = this.frameAnchors[anchor + 1] & 255;
        }
        if ((flags & 1) != 0) {
            x -= this.tileData[tileIndex + this.planeOffset1] + moduleWidth;
        } else {
            x += this.tileData[tileIndex + this.planeOffset1];
        }
        if ((flags & 2) != 0) {
            y -= this.tileData[tileIndex + this.planeOffset2] + moduleHeight;
        } else {
            y += this.tileData[tileIndex + this.planeOffset2];
        }
        if (this.fourByteMode) {
            drawImageAt(graphics, module, x, y, flags ^ (tileFlags & 15));
            return;
        }
        try {
            if (this.charMapIndex >= 0) {
                graphics.drawImage(this.images[this.currentLayer][this.charMaps[this.charMapIndex][module]][(flags ^ (tileFlags & 15)) & 7], x, y, 0);
            } else {
                graphics.drawImage(this.images[this.currentLayer][module][(flags ^ (tileFlags & 15)) & 7], x, y, 0);
            }
        } catch (Exception e) {
        }
    }

    public final void drawImageAt(Graphics graphics, int module, int x, int y, int flags) {
        try {
            if (this.fourByteMode) {
                int transform = flags & 7;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                if (this.charMapIndex >= 0) {
                    module = this.charMaps[this.charMapIndex][module];
                }
                int anchor = module << 2;
                int anchorX = this.frameAnchors[anchor] & 255;
                int anchorY = this.frameAnchors[anchor + 1] & 255;
                int moduleWidth = this.frameAnchors[anchor + 2] & 255;
                int moduleHeight = this.frameAnchors[anchor + 3] & 255;
                if (this.currentLayer >= this.layerCount) {
                    this.currentLayer = 0;
                }
                graphics.clipRect(x, y, moduleWidth, moduleHeight);
                if ((transform & 1) != 0) {
                    x -= (this.images[this.currentLayer][0][transform].getWidth() - anchorX) - moduleWidth;
                } else {
                    x -= anchorX;
                }
                if ((transform & 2) != 0) {
                    y -= (this.images[this.currentLayer][0][transform].getHeight() - anchorY) - moduleHeight;
                } else {
                    y -= anchorY;
                }
                graphics.drawImage(this.images[this.currentLayer][0][transform], x, y, 0);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            } else if (this.charMapIndex >= 0) {
                graphics.drawImage(this.images[this.currentLayer][this.charMaps[this.charMapIndex][module]][flags & 7], x, y, 0);
                return;
            } else {
                graphics.drawImage(this.images[this.currentLayer][module][flags & 7], x, y, 0);
                return;
            }
        } catch (Exception e) {
        }
    }

    private byte[] decodePixels(byte[] bArr, int offset, int width, int height) {
        if (this.pixelFormat == 512) {
            // 1 bit per pixel
            int src = offset;
            int dst = 0;
            int total = width * height;
            while (dst < total) {
                buffer[dst++] = (byte) ((bArr[src] >> 7) & 1);
                buffer[dst++] = (byte) ((bArr[src] >> 6) & 1);
                buffer[dst++] = (byte) ((bArr[src] >> 5) & 1);
                buffer[dst++] = (byte) ((bArr[src] >> 4) & 1);
                buffer[dst++] = (byte) ((bArr[src] >> 3) & 1);
                buffer[dst++] = (byte) ((bArr[src] >> 2) & 1);
                buffer[dst++] = (byte) ((bArr[src] >> 1) & 1);
                buffer[dst++] = (byte) (bArr[src] & 1);
                src++;
            }
        } else if (this.pixelFormat == 1024) {
            // 2 bits per pixel
            int src = offset;
            int dst = 0;
            int total = width * height;
            while (dst < total) {
                buffer[dst++] = (byte) ((bArr[src] >> 6) & 3);
                buffer[dst++] = (byte) ((bArr[src] >> 4) & 3);
                buffer[dst++] = (byte) ((bArr[src] >> 2) & 3);
                buffer[dst++] = (byte) (bArr[src] & 3);
                src++;
            }
        } else if (this.pixelFormat == 5632) {
            // 4 bits per pixel
            int src = offset;
            int dst = 0;
            int total = width * height;
            while (dst < total) {
                buffer[dst++] = (byte) ((bArr[src] >> 4) & 15);
                buffer[dst++] = (byte) (bArr[src] & 15);
                src++;
            }
        } else if (this.pixelFormat == 22018) {
            for (int pixel = (width * height) - 1; pixel >= 0; pixel--) {
                buffer[pixel] = (byte) (bArr[pixel + offset] & 255);
            }
        } else if (this.pixelFormat == 10225) {
            // run-length encoded: values above 127 start a run of the following byte
            int src = offset;
            int dst = 0;
            int total = width * height;
            while (dst < total) {
                int value = bArr[src++] & 255;
                if (value > 127) {
                    byte repeated = (byte) (bArr[src++] & 255);
                    value -= 128;
                    while (value-- > 0) {
                        buffer[dst++] = repeated;
                    }
                } else {
                    buffer[dst++] = (byte) value;
                }
            }
        }
        return buffer;
    }

    public final void setLineSpacing(int extra) {
        this.lineSpacing = 8 + extra;
    }

    public final void resetLineSpacing() {
        this.lineSpacing = 9;
    }

    public static void loadGlyphs(byte[] data) {
        int i = 0;
        for (int i4 = 0; i4 < 80; i4++) {
            if (i >= data.length) {
                return;
            }
            int i3 = 0;
            int i2 = 1;
            do {
                buffer[i3++] = data[i];
                if (data[i] == 15) {
                    i2 = i3;
                }
                i++;
            } while (data[i] != 10);
            byte b = buffer[0];
            byte count = (byte) (i3 - i2);
            glyphs[b & 255] = new byte[count];
            for (int i5 = 1; i5 < i2 - 1; i5++) {
                glyphs[buffer[i5] & 255] = glyphs[b & 255];
            }
            for (int i5 = 0; i5 < count; i5++) {
                glyphs[b & 255][i5] = buffer[i5 + i2];
            }
            i++;
        }
    }

    private static void drawGlyph(Graphics graphics, char c, int x, int y, int color, int secondColor) {
        if ((c & 255) == 32) {
            return;
        }
        if (glyphs[c & 255] == null) {
            return;
        }
        byte length = (byte) glyphs[c & 255].length;
        graphics.setColor(color);
        int pos = 0;
        do {
            byte b = glyphs[c & 255][pos];
            if (b != 82 && b != 76) {
                if (b == 70) {
                    graphics.setColor(secondColor);
                }
            } else {
                byte b1 = glyphs[c & 255][++pos];
                byte b2 = glyphs[c & 255][++pos];
                byte x1 = (byte) (((b1 >> 4) & 15) - 2);
                byte y1 = (byte) ((b1 & 15) - 2);
                byte x2 = (byte) (((b2 >> 4) & 15) - 2);
                byte y2 = (byte) ((b2 & 15) - 2);
                if (b == 82) {
                    graphics.fillRect(x + x1, y + y1, x2, y2);
                } else {
                    graphics.drawLine(x + x1, y + y1, x + x2, y + y2);
                }
            }
        } while (++pos < length);
    }

    public final void drawText(Graphics graphics, String str, int x, int y, int anchor) {
        int pos;
        int end;
        graphics.setClip(0, 0, 128, 160);
        if (this.currentLayer < 7) {
            colorIndex = this.currentLayer;
        } else {
            colorIndex = 0;
        }
        int color = palettes[colorIndex * 2];
        int secondColor = palettes[(colorIndex * 2) + 1];
        int penX = 0;
        int penY = 0;
        if (textStart > 0) {
            pos = textStart;
        } else {
            pos = 0;
        }
        if (textEnd > 0) {
            end = textEnd;
        } else {
            end = str.length();
        }
        if ((anchor & 4) == 0) {
            if ((anchor & 8) != 0) {
                x -= getTextWidth(str);
            } else if ((anchor & 1) != 0) {
                x -= getTextWidth(str) / 2;
            }
        }
        if ((anchor & 32) != 0) {
            y -= 8;
        } else if ((anchor & 2) != 0) {
            y -= 4;
        }
        for (; pos < end; pos++) {
            char charAt = str.charAt(pos);
            if (charAt == 1) {
                // next character selects the palette
                pos++;
                colorIndex = str.charAt(pos) - 1;
                color = palettes[colorIndex * 2];
                secondColor = palettes[(colorIndex * 2) + 1];
            } else if (charAt == 2) {
                pos++;
            } else if (charAt != 10 && charAt != 10) {
                byte charWidth = getCharWidth(charAt);
                drawGlyph(graphics, charAt, x + penX, y + penY, color, secondColor);
                penX += charWidth + charSpacing;
            } else {
                if ((anchor & 4) != 0) {
                    penX = 0;
                }
                penY += 10;
            }
        }
    }

    private static byte getCharWidth(char c) {
        int i = 0;
        switch (c) {
            case '\u0001':
            case '\u0002':
            case '\n':
            case '\r':
                break;
            case '!':
            case '.':
            case ':':
            case '\u00a1':
            case '\u00cd':
                i = 3;
                break;
            case '"':
            case 'N':
            case 'O':
            case 'Q':
            case '_':
            case 'n':
            case 'o':
            case 'q':
            case '\u00c3':
            case '\u00d1':
            case '\u00d3':
            case '\u00d4':
            case '\u00d5':
            case '\u00d6':
            case '\u00e3':
            case '\u00f1':
            case '\u00f4':
                i = 6;
                break;
            case '%':
            case '@':
            case 'M':
            case 'W':
            case 'm':
            case 'w':
            case '\u00a9':
                i = 7;
                break;
            case '\'':
            case '(':
            case ')':
            case ',':
            case '1':
            case ';':
                i = 4;
                break;
            case '*':
            case '\u00a7':
                i = 9;
                break;
            case 'I':
            case 'i':
                i = 3;
                break;
            default:
                i = 5;
                break;
        }
        return (byte) i;
    }

    private static int getTextWidth(String str) {
        int start;
        int width = 0;
        if (textStart > 0) {
            start = textStart;
        } else {
            start = 0;
        }
        int end;
        if (textEnd > 0) {
            end = textEnd;
        } else {
            end = str.length();
        }
        for (int pos = start; pos < end; pos++) {
            width += getCharWidth(str.charAt(pos));
        }
        return ((end - start - 1) * charSpacing) + width;
    }

    public final void drawWrappedText(Graphics graphics, String str, int x, int y, int maxWidth, int anchor) {
        int breakCount = 0;
        int length = str.length();
        int wordStart = 0;
        int lineWidth = 0;
        for (int pos = 0; pos < length; pos++) {
            if (str.charAt(pos) == ' ' || pos == length - 1) {
                textStart = wordStart;
                if (pos == length - 1) {
                    if (str.charAt(pos) != '_') {
                        textEnd = pos + 1;
                    } else {
                        textEnd = pos;
                    }
                } else {
                    textEnd = pos;
                }
                lastTextWidth = getTextWidth(str);
                lineWidth += lastTextWidth;
                if (lineWidth > maxWidth) {
                    lineBreaks[breakCount] = wordStart;
                    lineWidth = lastTextWidth;
                    breakCount++;
                    wordStart = pos;
                } else {
                    wordStart = pos;
                }
            }
            if (str.charAt(pos) == '\n') {
                textStart = wordStart;
                textEnd = pos + 1;
                lastTextWidth = getTextWidth(str);
                if (lineWidth + lastTextWidth > maxWidth) {
                    lineBreaks[breakCount] = wordStart;
                    breakCount++;
                }
                lineBreaks[breakCount] = pos;
                breakCount++;
                wordStart = pos;
                lineWidth = 0;
            }
        }
        lineBreaks[breakCount] = length;
        int lineCount = breakCount + 1;
        lastBlockHeight = (lineCount - 1) * this.lineSpacing;
        lastBlockHeight += 8;
        if ((anchor & 32) != 0) {
            y -= lastBlockHeight;
            anchor -= 32;
        } else if ((anchor & 2) != 0) {
            y -= lastBlockHeight >> 1;
            anchor -= 2;
        }
        int line = 0;
        while (line < lineCount) {
            int lineStart;
            if (line > 0) {
                lineStart = lineBreaks[line - 1] + 1;
            } else {
                lineStart = 0;
            }
            textStart = lineStart;
            textEnd = lineBreaks[line];
            drawText(graphics, str, x, y + (line * this.lineSpacing), anchor);
            line++;
        }
        textStart = -1;
        textEnd = -1;
    }
}

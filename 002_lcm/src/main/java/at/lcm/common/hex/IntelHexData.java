/*
 * Keeps a memory image as non-overlapping data blocks in ascending address order, each with a
 * start address and a byte list. Addresses count units of dataWidth bytes, so a block of n bytes
 * covers n / dataWidth addresses. Blocks sit both in the blocks list and in the HexBlock
 * previous/next links, and inserts and removals update both. add places data after the block at or
 * below its address and merges contiguous runs. getData reads ranges and pads gaps with FILL.
 * remove trims or splits blocks, and replace is remove followed by add.
 */
package at.lcm.common.hex;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class IntelHexData {
    /**
     * Padding byte that getData(long) puts into the gaps between blocks.
     */
    public static byte FILL = (byte) 0xFF;

    private final LinkedList<HexBlock> blocks = new LinkedList<HexBlock>();
    /**
     * Bytes per address unit; IntelHexFile reads it directly.
     */
    final int dataWidth;

    public IntelHexData() {
        this(1);
    }

    public IntelHexData(int dataWidth) {
        this(dataWidth, false);
    }

    IntelHexData(int dataWidth, boolean isAddressModified) {
        this.dataWidth = dataWidth;
    }

    public void clear() {
        blocks.clear();
    }

    /**
     * Extends the last block with no address check, creating a block only when there are none.
     */
    public void add(List<Byte> data) {
        if(blocks.isEmpty()) blocks.add(new HexBlock());

        blocks.getLast().data.addAll(data);
    }

    /**
     * Returns false on overlap or lack of room. Example with dataWidth 1 and a block at 0x100
     * holding 16 bytes: add(0x108, …) overlaps, while add(0x110, 4 bytes) appends to that block.
     */
    public boolean add(long addr, List<Byte> data) {
        HexBlock prev = getPrevBlock(addr);
        // No block starts at or below addr, so an empty head block at addr is linked first. Then
        // prevNextAddr equals addr and the data goes into it.
        if(prev == null) {
            prev = new HexBlock();
            prev.address = addr;

            if(!blocks.isEmpty()) prev.next = blocks.getFirst();
            if(prev.next != null) prev.next.previous = prev;

            blocks.addFirst(prev);
        }

        long prevNextAddr = prev.address + prev.data.size() / dataWidth;
        System.out.println(String.format("prevNextAddr : 0x%08X", prevNextAddr));

        if(addr < prevNextAddr) {
            System.out.println(String.format("Overlapping data - Address: 0x%08X, Next free address: 0x%08X", addr, prevNextAddr));
            return false;
        }
        else if(prev.next != null && prev.next.address - addr < data.size() / dataWidth) {
            System.out.println("Not enough free space to insert data");
            // drop the empty head made above, so the image stays unchanged
            if(prev.data.isEmpty()) {
                prev.unlink();
                blocks.remove(prev);
            }
            return false;
        }

        HexBlock curBlock;
        if(prevNextAddr == addr) {
            System.out.println("Adding data to existing segment");
            prev.data.addAll(data);
            curBlock = prev;
        }
        else {
            HexBlock block = new HexBlock();
            block.address = addr;
            block.data.addAll(data);
            curBlock = block;

            if(prev.next == null) {
                prev.next = block;
                block.previous = prev;
                System.out.println("insert element at end of list");
                blocks.add(block);
            }
            else {
                block.next = prev.next;
                block.previous = prev;
                prev.next.previous = block;
                prev.next = block;
                int insertIdx = blocks.indexOf(prev) + 1;
                System.out.println(String.format("inserting element @ index : %d", insertIdx));
                blocks.add(insertIdx, block);
            }
        }

        // merge with the following block if they are now contiguous
        if(curBlock.next != null && curBlock.next.address == curBlock.address + curBlock.data.size() / dataWidth) {
            System.out.println(String.format("Tidy up: Merging blocks : Source Block Addr = 0x%08X , Size = %d , Next Block Addr = 0x%08X , Size = %d",
                    curBlock.address, curBlock.data.size(), curBlock.next.address, curBlock.next.data.size()));
            curBlock.data.addAll(curBlock.next.data);
            blocks.remove(curBlock.next);
            curBlock.next.unlink();
        }

        return true;
    }

    /**
     * Reads only within one block; size is in bytes, and a negative size reads to the block's end.
     * Returns null when no block starts at or below addr or when the range runs past the block.
     */
    public List<Byte> getData(long addr, int size) {
        HexBlock block = getPrevBlock(addr);

        if(block == null) {
            return null;
        }

        // Converts the address distance to bytes. For example, with dataWidth 2, a block at 0x10
        // and addr 0x12, the offset is 4.
        int offset = (int)(addr - block.address) * dataWidth;

        if(size < 0) {
            size = block.data.size() - offset;
        }
        else if(offset + size > block.data.size()) {
            return null;
        }

        List<Byte> data = new LinkedList<Byte>();

        for(int i = offset; i < offset + size; i++) {
            data.add(block.data.get(i));
        }

        return data;
    }

    /**
     * Reads from addr to the end of the image. Example with dataWidth 1: a 4-byte block at 0x00
     * and a block at 0x08 get 4 FILL bytes between them.
     */
    public List<Byte> getData(long addr) {
        HexBlock block = getPrevBlock(addr);

        if(block == null) {
            return null;
        }

        int offset = (int)(addr - block.address) * dataWidth;

        List<Byte> data = new ArrayList<Byte>();

        data.addAll(block.data.subList(offset, block.data.size()));

        while(block.hasNext()) {
            int noFillBytes = (int)(block.next.address - block.address) * dataWidth - block.data.size();

            for(int i = 0; i < noFillBytes; i++) {
                data.add(FILL);
            }

            block = block.next;

            data.addAll(block.data);
        }

        return data;
    }

    /**
     * Whole image from the first block, or null when empty.
     */
    public List<Byte> getData() {
        HexBlock first = blocks.peekFirst();

        if(first == null) {
            return null;
        }

        return getData(first.address);
    }

    /**
     * size is in bytes. When addr lies below every block, removal starts at the first block.
     */
    public void remove(long addr, int size) {
        if(blocks.isEmpty()) return;

        HexBlock curBlock = getPrevBlock(addr);
        if(curBlock == null) {
            curBlock = blocks.getFirst();
        }

        while(curBlock != null) {
            if(addr <= curBlock.address) {
                // Bytes of this block covered by the range. Example: a block at 0x10 holding 8
                // bytes with remove(0x0C, 6) gives 2, so the block becomes 6 bytes at 0x12.
                int remaining = (int)(addr + size / dataWidth - curBlock.address) * dataWidth;

                if(remaining <= 0) { //jump to next block
                    curBlock = curBlock.next;
                    continue;
                }
                else if(remaining < curBlock.data.size()) {
                    curBlock.address += remaining / dataWidth;

                    for(int i = 0; i < remaining; i++) {
                        curBlock.data.removeFirst();
                    }

                    break;
                }
                else { //delete current block
                    curBlock.unlink();
                    blocks.remove(curBlock);
                }
            }
            else {
                // The range starts inside this block, so bytes after the cut move to a new block.
                // Example: 16 bytes at 0x10 with remove(0x14, 4) leave 4 bytes, plus 8 bytes at
                // 0x18.
                int offset = (int)(addr - curBlock.address) * dataWidth;
                int remaining = size;
                while(curBlock.data.size() > offset && remaining > 0) {
                    curBlock.data.remove(offset);
                    remaining--;
                }

                if(curBlock.data.size() > offset) {
                    HexBlock newBlock = new HexBlock();

                    newBlock.address = curBlock.address + (offset+size) / dataWidth;
                    newBlock.previous = curBlock;
                    newBlock.next = curBlock.next;
                    if(newBlock.next != null) newBlock.next.previous = newBlock;
                    curBlock.next = newBlock;
                    blocks.add(blocks.indexOf(curBlock) + 1, newBlock);

                    while(curBlock.data.size() > offset) {
                        newBlock.data.add(curBlock.data.remove(offset));
                    }

                    break;
                }
            }

            curBlock = curBlock.next;
        }
    }

    public void replace(long addr, List<Byte> data) {
        remove(addr, data.size());
        add(addr, data);
    }

    /**
     * Copies the list only: the blocks are shared, so editing their data changes this image.
     */
    public List<HexBlock> getDataBlocks() {
        return new LinkedList<HexBlock>(blocks);
    }

    /**
     * Span in addresses from the first block's start to the last block's end, gaps included. For
     * example, 4-byte blocks at 0x00 and 0x08 give 0x0C.
     */
    public long getSize() {
        if(blocks.isEmpty()) return 0;

        HexBlock last = blocks.getLast();
        long size = last.address + last.data.size() / dataWidth - blocks.getFirst().address;

        return size;
    }

    /**
     * Finds the last block starting at or below addr, relying on ascending order to stop early.
     * Returns null when addr is below the first block or there are no blocks.
     */
    private HexBlock getPrevBlock(long addr) {
        HexBlock prevBlock = null;

        for(HexBlock block : blocks) {
            if(addr >= block.address) {
                prevBlock = block;
            }
            else {
                break;
            }
        }

        return prevBlock;
    }
}

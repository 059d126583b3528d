/*
 * Reads a binary IP geolocation database and answers lookups for IPv4 and IPv6 addresses. Open
 * chooses one of two read paths: RandomAccessFile reads, which hold lock, or a read-only memory
 * mapping owned by a shared Arena. It then calls readHeader, which loads the row counts, table
 * offsets and the column position of every field for the file's database type. IPQuery parses the
 * address and sends sixToFour and teredo IPv6 addresses to the IPv4 table through searchNumeric.
 * Other addresses go to a binary search of the IPv4 or IPv6 rows, which may first be narrowed by a
 * 16-bit prefix index. A matching row becomes an IPResult through fillRecordFromFile or
 * fillRecordFromMemory; the numeric readers take one-based offsets and the string readers take
 * zero-based positions.
 */
package co.normelin.ip2location;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Locale;

/**
 * IP2Location BIN Database Reader
 * Implementation using the Foreign Function &amp; Memory API
 * Supports both IPv4 and IPv6 lookups with optional memory-mapped I/O
 */
public class IP2Location {

    // =========================================================================
    // MEMORY LAYOUT CONSTANTS
    // =========================================================================

    // Little-endian 32-bit int layout for reads from the mapped segment.
    private static final ValueLayout.OfInt intLayoutLittleEndian =
            ValueLayout.JAVA_INT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);

    // =========================================================================
    // IPv6 SPECIAL ADDRESS RANGE CONSTANTS
    // =========================================================================

    private static final BigInteger sixToFourStart = new BigInteger("42545680458834377588178886921629466624");
    /**
     * Inclusive upper bound of the sixToFour range. IPQuery treats any address between
     * sixToFourStart and this value as carrying an IPv4 number and searches the IPv4 rows for it.
     */
    private static final BigInteger sixToFourEnd = new BigInteger("42550872755692912415807417417958686719");
    /**
     * With teredoEnd, inclusive bounds of the teredo range. IPQuery turns an address inside it
     * into an IPv4 number by complementing its low 32 bits.
     */
    private static final BigInteger teredoStart = new BigInteger("42540488161975842760550356425300246528");
    private static final BigInteger teredoEnd = new BigInteger("42540488241204005274814694018844196863");
    /**
     * All 32 low bits set. And-ing a BigInteger with it keeps an unsigned 32-bit value, so
     * longValue() converts it without loss.
     */
    private static final BigInteger ipv4Mask = new BigInteger("4294967295");

    // =========================================================================
    // COLUMN OFFSET TABLES - Map database type to column positions
    // =========================================================================

    private static final int[] countryCodeOffsets = {0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * These tables are indexed by databaseType, with slot 0 left at 0, so 27 entries cover types 1
     * to 26. A 0 entry means the type has no such field. Any other value is the one-based column
     * of the field in a row, where column 1 is the range start address. readHeader copies the
     * entry for the opened type into the matching *Column field.
     */
    private static final int[] regionNameOffsets = {0, 0, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    private static final int[] cityNameOffsets = {0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
    /**
     * Example: type 2 maps to 3, so its ISP pointer sits in column 3, which for IPv4 is at
     * rowOffset + 4 + 4.
     */
    private static final int[] ispOffsets = {0, 0, 3, 0, 5, 0, 7, 5, 7, 0, 8, 0, 9, 0, 9, 0, 9, 0, 9, 7, 9, 0, 9, 7, 9, 9, 9};
    /**
     * Unlike most columns, the latitude and longitude columns hold raw float bits inline rather
     * than a pointer to a string.
     */
    private static final int[] latitudeOffsets = {0, 0, 0, 0, 0, 5, 5, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    private static final int[] longitudeOffsets = {0, 0, 0, 0, 0, 6, 6, 0, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
    /**
     * Example: type 7 maps to 6, while type 8 maps to 8, so the same field moves between types and
     * must always be looked up through this table.
     */
    private static final int[] domainOffsets = {0, 0, 0, 0, 0, 0, 0, 6, 8, 0, 9, 0, 10, 0, 10, 0, 10, 0, 10, 8, 10, 0, 10, 8, 10, 10, 10};
    private static final int[] zipCodeOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 0, 7, 7, 7, 0, 7, 0, 7, 7, 7, 0, 7, 7, 7};
    private static final int[] iddCodeOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 12, 0, 12, 0, 12, 9, 12, 0, 12, 12, 12};
    private static final int[] areaCodeOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 13, 0, 13, 0, 13, 10, 13, 0, 13, 13, 13};
    private static final int[] weatherStationCodeOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 14, 0, 14, 0, 14, 0, 14, 14, 14};
    private static final int[] weatherStationNameOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 15, 0, 15, 0, 15, 0, 15, 15, 15};
    private static final int[] mobileCountryCodeOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 16, 0, 16, 9, 16, 16, 16};
    private static final int[] mobileNetworkCodeOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 17, 0, 17, 10, 17, 17, 17};
    private static final int[] mobileBrandOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 11, 18, 0, 18, 11, 18, 18, 18};
    private static final int[] timeZoneOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 7, 8, 8, 8, 7, 8, 0, 8, 8, 8, 0, 8, 8, 8};
    private static final int[] netSpeedOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 11, 0, 11, 8, 11, 0, 11, 0, 11, 0, 11, 11, 11};
    /**
     * Types 23 to 26 are the only ones with a usage type column, and type 23 places it at column
     * 12 rather than 20.
     */
    private static final int[] usageTypeOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 20, 20, 20};
    private static final int[] elevationOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 11, 19, 0, 19, 19, 19};
    /**
     * addressType and category exist only for types 25 and 26. The district and AS tables that
     * follow have a non-zero entry for type 26 alone.
     */
    private static final int[] addressTypeOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 21, 21};
    private static final int[] categoryOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 22};
    private static final int[] districtOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 23};
    private static final int[] asnOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 24};
    private static final int[] asOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 25};
    private static final int[] asDomainOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 26};
    private static final int[] asUsageTypeOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 27};
    private static final int[] asCidrOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 28};

    // =========================================================================
    // INSTANCE FIELDS
    // =========================================================================

    private String databaseFilePath;
    /**
     * Opened read-only in both modes. In non-mapped mode every read seeks it first, so its file
     * pointer is shared state that must only be used while lock is held.
     */
    private RandomAccessFile databaseFile;
    /**
     * Closing this arena, as Close does, unmaps mappedSegment; after that the segment must not be
     * read.
     */
    private Arena mappingArena;                   // owns the shared mapping after Open()
    private MemorySegment mappedSegment;          // zero-copy view for mapped mode
    /**
     * Only opened in mapped mode. It is kept so that Close can release it after the arena.
     */
    private FileChannel fileChannel;
    /**
     * Set by Open before the header is read. It decides on every query whether reads go lock-free
     * through mappedSegment or through databaseFile under lock.
     */
    private boolean memoryMapped;
    /**
     * Header byte 1. It selects the slot used in every offset table.
     */
    private int databaseType;
    /**
     * Header byte 2: the number of 4-byte words in an IPv4 row, including the start address. IPv6
     * rows are three words wider because their start address takes 16 bytes.
     */
    private int columnCount;
    private int databaseYear;
    private int databaseMonth;
    private int databaseDay;
    /**
     * Default upper row bound for the IPv4 binary search, used when the file has no index.
     */
    private long ipv4HighIndex;
    /**
     * One-based file offset of IPv4 row 0. Row r starts columnCount * 4 * r bytes later.
     */
    private long ipv4DataOffset;
    private long ipv6HighIndex;
    private long ipv6DataOffset;
    /**
     * One-based start of a table of 8-byte entries keyed by the top 16 bits of the address. Each
     * entry holds the low and high row numbers to search. Zero means the file has no index, and
     * the search then spans rows 0 to ipv4HighIndex.
     */
    private long ipv4IndexOffset;
    private long ipv6IndexOffset;
    private int ipv4RecordLength;
    private int ipv6RecordLength;
    private long productInfoOffset;
    /**
     * Derived from ipv6HighIndex in readHeader. When false, IPv6 addresses outside the two special
     * ranges get IPV6_NOT_SUPPORTED.
     */
    private boolean ipv6Supported;
    /**
     * Volatile because IPQuery checks it without taking lock. It becomes true only after
     * readHeader has succeeded.
     */
    private volatile boolean loaded = false;
    /**
     * Guards Open, Close and every seek-then-read pair on databaseFile. Java monitors are
     * reentrant, so Open can call Close while already holding it.
     */
    private final Object lock = new Object();

    /**
     * The column fields hold per-field column numbers copied from the offset tables for the open
     * type. A value of 0 makes both fill methods skip that field, leaving it as the new IPResult
     * had it.
     */
    private int countryCodeColumn;
    private int regionNameColumn;
    private int cityNameColumn;
    private int ispColumn;
    private int domainColumn;
    private int zipCodeColumn;
    private int latitudeColumn;
    private int longitudeColumn;
    private int timeZoneColumn;
    private int netSpeedColumn;
    private int iddCodeColumn;
    private int areaCodeColumn;
    private int weatherStationCodeColumn;
    private int weatherStationNameColumn;
    private int mobileCountryCodeColumn;
    private int mobileNetworkCodeColumn;
    private int mobileBrandColumn;
    private int elevationColumn;
    private int usageTypeColumn;
    private int addressTypeColumn;
    private int categoryColumn;
    private int districtColumn;
    private int asnColumn;
    private int asColumn;
    private int asDomainColumn;
    private int asUsageTypeColumn;
    private int asCidrColumn;

    /**
     * Closes any loaded database, then opens databaseFilePath, maps it when memoryMapped is true,
     * and reads the header. A missing file raises IOException before any handle is opened. If
     * mapping or header reading fails, everything opened here is released, the exception is
     * rethrown and loaded stays false.
     */
    public void Open(String databaseFilePath, boolean memoryMapped) throws IOException {
        synchronized (lock) {
            // The nested Close re-enters lock and releases the previous mapping and handles before
            // any new ones replace them.
            if (loaded) {
                Close();
            }

            this.databaseFilePath = databaseFilePath;
            this.memoryMapped = memoryMapped;

            File file = new File(databaseFilePath);
            // Checked up front so a missing file reports its path, rather than surfacing as a
            // RandomAccessFile exception.
            if (!file.exists()) {
                throw new IOException("Database file not found: " + databaseFilePath);
            }

            if (memoryMapped) {
                databaseFile = new RandomAccessFile(file, "r");
                fileChannel = databaseFile.getChannel();

                // Shared arena: the mapping must be accessible from query threads (confined
                // arenas throw WrongThreadException for non-owners). On error, release the
                // arena and close + null the file so no dangling state survives.
                Arena arena = Arena.ofShared();
                try {
                    // Maps the whole file from byte 0, so a segment offset equals a zero-based
                    // file position. The one-based numeric readers therefore subtract 1 before
                    // reading.
                    mappedSegment = fileChannel.map(FileChannel.MapMode.READ_ONLY,
                            0, fileChannel.size(), arena);
                } catch (IOException | RuntimeException e) {
                    arena.close();
                    try { fileChannel.close(); } catch (IOException ignore) {}
                    try { databaseFile.close(); } catch (IOException ignore) {}
                    fileChannel = null;
                    databaseFile = null;
                    throw e;
                }
                // Stored only after map succeeded, so Close never finds an arena whose mapping
                // failed.
                mappingArena = arena;
            } else {
                // Non-mapped mode needs only the file. Every later read seeks it while holding
                // lock.
                databaseFile = new RandomAccessFile(file, "r");
            }

            try {
                // Runs after mappedSegment is set, so in mapped mode the read helpers take the
                // segment path even for the header.
                readHeader();
            } catch (IOException | RuntimeException e) {
                // Releases the arena, channel and file opened above. loaded is still false, so no
                // query has used them.
                Close();
                throw e;
            }
            // Written last: a thread that sees true through the volatile also sees the header
            // fields filled in before it.
            loaded = true;
        }
    }

    /**
     * Opens without memory mapping, so every query is serialised on lock.
     */
    public void Open(String filePath) throws IOException {
        Open(filePath, false);
    }

    /**
     * Can be called when nothing is open. Each resource is closed only if it is non-null and is
     * then set to null, so calling it twice does nothing the second time.
     */
    public void Close() {
        synchronized (lock) {
            // Cleared first, so queries that check loaded after this point return MISSING_FILE
            // instead of reaching released handles.
            loaded = false;

            // Close arena first, which unmaps the file
            if (mappingArena != null) {
                try {
                    mappingArena.close();
                } catch (RuntimeException ignore) {
                    // Arena may already be closed
                }
                mappingArena = null;
                mappedSegment = null;
            }

            // Close file channel
            if (fileChannel != null) {
                // Closed after the arena, which was mapped through this channel.
                try {
                    fileChannel.close();
                } catch (IOException ignore) {}
                fileChannel = null;
            }

            if (databaseFile != null) {
                try {
                    databaseFile.close();
                } catch (IOException ignore) {}
                databaseFile = null;
            }
        }
    }

    /**
     * Does not throw. Every outcome is reported through the status of the returned IPResult:
     * MISSING_FILE, EMPTY_IP_ADDRESS, INVALID_IP_ADDRESS, IPV6_NOT_SUPPORTED, DATABASE_ERROR,
     * IP_ADDRESS_NOT_FOUND or OK.
     */
    public IPResult IPQuery(String ipAddress) {
        IPResult result = new IPResult();
        // Records the caller's text exactly as given, before trimming.
        result.setIpAddress(ipAddress);

        // Checked before parsing, so an unopened reader never touches databaseFile or
        // mappedSegment.
        if (!loaded) {
            result.setStatus("MISSING_FILE");
            return result;
        }

        // Null, empty and whitespace-only input are all treated as empty.
        if (ipAddress == null || ipAddress.trim().isEmpty()) {
            result.setStatus("EMPTY_IP_ADDRESS");
            return result;
        }

        ipAddress = ipAddress.trim();

        try {
            // Accepts IPv4 and IPv6 literals; for other text the library attempts a host-name
            // lookup, and a failure lands in the UnknownHostException branch. IPv4-mapped IPv6
            // literals come back as Inet4Address, so they search the IPv4 table.
            InetAddress inetAddress = InetAddress.getByName(ipAddress);

            if (inetAddress instanceof Inet4Address) {
                // Mapped reads do not move a file pointer, so this path runs without lock and
                // concurrent queries proceed in parallel.
                if (memoryMapped) {
                    return searchIPv4Mapped(ipAddress, (Inet4Address) inetAddress, result);
                } else {
                    // File reads are seek-then-read pairs on one shared pointer, so the whole
                    // search holds lock to keep other queries from moving it mid-read.
                    synchronized (lock) {
                        return searchIPv4(ipAddress, (Inet4Address) inetAddress, result);
                    }
                }
            } else if (inetAddress instanceof Inet6Address) {
                // Extract BigInteger from bytes
                byte[] addressBytes = inetAddress.getAddress();
                // Signum 1 makes the 16 big-endian bytes a non-negative 128-bit number, comparable
                // against the range constants.
                BigInteger ipBigInt = new BigInteger(1, addressBytes);

                // Handle special IPv6 ranges
                if (ipBigInt.compareTo(sixToFourStart) >= 0 && ipBigInt.compareTo(sixToFourEnd) <= 0) {
                    // shiftRight(80) drops the low 10 bytes, and the mask keeps the next 4, which
                    // are address bytes 2 to 5 in network order. Example: bytes 2 to 5 of 00 00 01
                    // 00 give ipNumber 256.
                    long ipNumber = ipBigInt.shiftRight(80).and(ipv4Mask).longValue();
                    // Called outside lock, because searchNumeric picks its read path and takes
                    // lock itself when needed.
                    return searchNumeric(ipAddress, ipNumber, result);
                } else if (ipBigInt.compareTo(teredoStart) >= 0 && ipBigInt.compareTo(teredoEnd) <= 0) {
                    // not() flips every bit, and the mask then keeps the low 32 flipped bits.
                    // Example: low 32 bits FFFFFFFE become 00000001, so ipNumber is 1.
                    long ipNumber = ipBigInt.not().and(ipv4Mask).longValue();
                    return searchNumeric(ipAddress, ipNumber, result);
                } else {
                    // Reached only for addresses outside both special ranges, which need real IPv6
                    // rows.
                    if (ipv6Supported) {
                        if (memoryMapped) {
                            return searchIPv6Mapped(ipAddress, (Inet6Address) inetAddress, result);
                        } else {
                            synchronized (lock) {
                                return searchIPv6(ipAddress, (Inet6Address) inetAddress, result);
                            }
                        }
                    } else {
                        result.setStatus("IPV6_NOT_SUPPORTED");
                        return result;
                    }
                }
            } else {
                // Covers any InetAddress that is neither of the two subclasses above.
                result.setStatus("INVALID_IP_ADDRESS");
                return result;
            }
        } catch (UnknownHostException e) {
            // Unparseable text, or a host name that could not be resolved.
            result.setStatus("INVALID_IP_ADDRESS");
            return result;
        } catch (Exception e) {
            // Any other exception is reported here, such as an IOException from the file or an
            // out-of-range segment read caused by a bad offset.
            result.setStatus("DATABASE_ERROR");
            return result;
        }
    }

    /**
     * Binary-searches the IPv4 rows for a number derived from an IPv6 address. It works like
     * searchIPv4 and searchIPv4Mapped, but it chooses the read path from memoryMapped itself and
     * takes lock around file reads.
     */
    private IPResult searchNumeric(String ip, long ipNumber, IPResult result) throws IOException {
        int colSize = this.columnCount;
        long low = 0;
        long high = this.ipv4HighIndex;
        long mid;
        long rowOffset;
        long rowOffset2;
        long ipFrom;
        long ipTo;

        // Calculate index segment from the upper 16 bits
        int firstOctets = (int) ((ipNumber >> 16) & 0xFFFF);

        if (this.ipv4IndexOffset > 0) {
            // Index entries are two little-endian 32-bit row numbers, low then high. Example: key
            // 2560 reads its low bound at ipv4IndexOffset + 20480 and its high bound 4 bytes
            // later.
            long idxOffset = this.ipv4IndexOffset + (firstOctets * 8);
            long idxOffset2 = this.ipv4IndexOffset + (firstOctets * 8) + 4;
            if (memoryMapped) {
                low = readUInt32Mapped(idxOffset);
                high = readUInt32Mapped(idxOffset2);
            } else {
                // Both index reads share one lock hold, so no other query can seek between them.
                synchronized (lock) {
                    low = readUInt32(idxOffset);
                    high = readUInt32(idxOffset2);
                }
            }
        }

        if (memoryMapped) {
            // Binary search using MemorySegment - no synchronization needed
            while (low <= high) {
                // Row numbers are longs, so low + high cannot overflow for any 32-bit row count.
                mid = (low + high) / 2;
                // Rows are colSize words of 4 bytes each. Example: colSize 3 and mid 5 give
                // rowOffset = ipv4DataOffset + 60.
                rowOffset = this.ipv4DataOffset + (mid * (colSize * 4));
                // The next row's start address serves as this row's end, so a row covers the
                // half-open range [ipFrom, ipTo). The search therefore reads one row beyond mid.
                rowOffset2 = rowOffset + (colSize * 4);
                ipFrom = readUInt32Mapped(rowOffset);
                ipTo = readUInt32Mapped(rowOffset2);
                // An ipNumber equal to ipTo belongs to the next row, not this one.
                if (ipNumber >= ipFrom && ipNumber < ipTo) {
                    return fillRecordFromMemory(result, rowOffset, false);
                } else if (ipNumber < ipFrom) {
                    high = mid - 1;
                } else {
                    low = mid + 1;
                }
            }
        } else {
            synchronized (lock) {
                while (low <= high) {
                    mid = (low + high) / 2;
                    rowOffset = this.ipv4DataOffset + (mid * (colSize * 4));
                    rowOffset2 = rowOffset + (colSize * 4);
                    ipFrom = readUInt32(rowOffset);
                    ipTo = readUInt32(rowOffset2);
                    if (ipNumber >= ipFrom && ipNumber < ipTo) {
                        return fillRecordFromFile(result, rowOffset, false);
                    } else if (ipNumber < ipFrom) {
                        high = mid - 1;
                    } else {
                        low = mid + 1;
                    }
                }
            }
        }

        // Reached when low passes high without a match, or at once when the index entry has low
        // greater than high.
        result.setStatus("IP_ADDRESS_NOT_FOUND");
        return result;
    }

    /**
     * Searches the IPv4 rows through databaseFile. The caller holds lock, which covers the index
     * reads, the search loop and fillRecordFromFile together.
     */
    private IPResult searchIPv4(String ip, Inet4Address addr, IPResult result) throws IOException {
        byte[] addrBytes = addr.getAddress();
        // Builds an unsigned number from the address bytes in big-endian order; masking each with
        // 0xFF stops negative bytes from sign-extending. Example: bytes C0 A8 00 01 give
        // 3232235521.
        long ipNumber = ((long)(addrBytes[0] & 0xFF) << 24) |
                       ((long)(addrBytes[1] & 0xFF) << 16) |
                       ((long)(addrBytes[2] & 0xFF) << 8) |
                       (addrBytes[3] & 0xFF);

        int colSize = this.columnCount;
        long low = 0;
        long high = this.ipv4HighIndex;
        long mid;
        long rowOffset;
        long rowOffset2;
        long ipFrom;
        long ipTo;

        // The index key is the first two address bytes, equal to ipNumber >> 16.
        int firstOctets = (addrBytes[0] & 0xFF) * 256 + (addrBytes[1] & 0xFF);

        // A zero index offset keeps the full range 0 to ipv4HighIndex.
        if (this.ipv4IndexOffset > 0) {
            long idxOffset = this.ipv4IndexOffset + (firstOctets * 8);
            long idxOffset2 = this.ipv4IndexOffset + (firstOctets * 8) + 4;
            low = readUInt32(idxOffset);
            high = readUInt32(idxOffset2);
        }

        while (low <= high) {
            mid = (low + high) / 2;
            rowOffset = this.ipv4DataOffset + (mid * (colSize * 4));
            rowOffset2 = rowOffset + (colSize * 4);
            ipFrom = readUInt32(rowOffset);
            ipTo = readUInt32(rowOffset2);
            // The range is half-open, as in searchNumeric. The row found is passed by offset, so
            // the fill method reads its columns in place.
            if (ipNumber >= ipFrom && ipNumber < ipTo) {
                return fillRecordFromFile(result, rowOffset, false);
            } else if (ipNumber < ipFrom) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }

        result.setStatus("IP_ADDRESS_NOT_FOUND");
        return result;
    }

    /**
     * Same search as searchIPv4, but every read goes to mappedSegment. No lock is needed, because
     * segment reads share no file pointer.
     */
    private IPResult searchIPv4Mapped(String ip, Inet4Address addr, IPResult result) throws IOException {
        byte[] addrBytes = addr.getAddress();
        long ipNumber = ((long)(addrBytes[0] & 0xFF) << 24) |
                       ((long)(addrBytes[1] & 0xFF) << 16) |
                       ((long)(addrBytes[2] & 0xFF) << 8) |
                       (addrBytes[3] & 0xFF);

        int colSize = this.columnCount;
        long low = 0;
        long high = this.ipv4HighIndex;
        long mid;
        long rowOffset;
        long rowOffset2;
        long ipFrom;
        long ipTo;

        int firstOctets = (addrBytes[0] & 0xFF) * 256 + (addrBytes[1] & 0xFF);

        if (this.ipv4IndexOffset > 0) {
            long idxOffset = this.ipv4IndexOffset + (firstOctets * 8);
            long idxOffset2 = this.ipv4IndexOffset + (firstOctets * 8) + 4;
            low = readUInt32Mapped(idxOffset);
            high = readUInt32Mapped(idxOffset2);
        }

        while (low <= high) {
            mid = (low + high) / 2;
            rowOffset = this.ipv4DataOffset + (mid * (colSize * 4));
            rowOffset2 = rowOffset + (colSize * 4);
            ipFrom = readUInt32Mapped(rowOffset);
            ipTo = readUInt32Mapped(rowOffset2);
            if (ipNumber >= ipFrom && ipNumber < ipTo) {
                // The false flag tells fillRecordFromMemory that the start address in this row is
                // 4 bytes wide.
                return fillRecordFromMemory(result, rowOffset, false);
            } else if (ipNumber < ipFrom) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }

        result.setStatus("IP_ADDRESS_NOT_FOUND");
        return result;
    }

    /**
     * IPv6 version of searchIPv4 that compares 128-bit BigInteger values. The caller holds lock
     * for the whole search.
     */
    private IPResult searchIPv6(String ip, Inet6Address addr, IPResult result) throws IOException {
        // Extract BigInteger from IPv6 bytes
        byte[] addrBytes = addr.getAddress();
        BigInteger ipNumber = new BigInteger(1, addrBytes);

        // An IPv6 row has a 16-byte start address in place of the 4-byte one, so it is columnCount
        // + 3 words wide. Example: columnCount 3 gives (8 + 16) / 4 = 6 words, or 24 bytes per
        // row.
        int colSize = ((4 * (this.columnCount - 1)) + 16) / 4;
        long low = 0;
        long high = this.ipv6HighIndex;
        long mid;
        BigInteger ipFrom;
        BigInteger ipTo;

        // Indexed, like IPv4, by the first two address bytes, but in the separate table at
        // ipv6IndexOffset.
        int firstOctets = (addrBytes[0] & 0xFF) * 256 + (addrBytes[1] & 0xFF);

        if (this.ipv6IndexOffset > 0) {
            long idxOffset = this.ipv6IndexOffset + (firstOctets * 8);
            long idxOffset2 = this.ipv6IndexOffset + (firstOctets * 8) + 4;
            low = readUInt32(idxOffset);
            high = readUInt32(idxOffset2);
        }

        while (low <= high) {
            mid = (low + high) / 2;
            long rowOffset = this.ipv6DataOffset + (mid * (colSize * 4));
            long rowOffset2 = rowOffset + (colSize * 4);

            // Start addresses are stored as 16 little-endian bytes. readUInt128 reverses them, so
            // ordinary BigInteger comparison matches address order.
            ipFrom = readUInt128(rowOffset);
            ipTo = readUInt128(rowOffset2);

            // Half-open range check. An address equal to ipTo belongs to the next row.
            if (ipNumber.compareTo(ipFrom) >= 0 && ipNumber.compareTo(ipTo) < 0) {
                return fillRecordFromFile(result, rowOffset, true);
            } else if (ipNumber.compareTo(ipFrom) < 0) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }

        result.setStatus("IP_ADDRESS_NOT_FOUND");
        return result;
    }

    /**
     * Mapped form of searchIPv6. It reads the index and rows from mappedSegment without lock.
     */
    private IPResult searchIPv6Mapped(String ip, Inet6Address addr, IPResult result) throws IOException {
        // Extract BigInteger from IPv6 bytes
        byte[] addrBytes = addr.getAddress();
        BigInteger ipNumber = new BigInteger(1, addrBytes);

        int colSize = ((4 * (this.columnCount - 1)) + 16) / 4;
        long low = 0;
        long high = this.ipv6HighIndex;
        long mid;
        BigInteger ipFrom;
        BigInteger ipTo;

        int firstOctets = (addrBytes[0] & 0xFF) * 256 + (addrBytes[1] & 0xFF);

        if (this.ipv6IndexOffset > 0) {
            long idxOffset = this.ipv6IndexOffset + (firstOctets * 8);
            long idxOffset2 = this.ipv6IndexOffset + (firstOctets * 8) + 4;
            low = readUInt32Mapped(idxOffset);
            high = readUInt32Mapped(idxOffset2);
        }

        while (low <= high) {
            mid = (low + high) / 2;
            long rowOffset = this.ipv6DataOffset + (mid * (colSize * 4));
            long rowOffset2 = rowOffset + (colSize * 4);

            ipFrom = readUInt128Mapped(rowOffset);
            ipTo = readUInt128Mapped(rowOffset2);

            if (ipNumber.compareTo(ipFrom) >= 0 && ipNumber.compareTo(ipTo) < 0) {
                // The true flag makes the fill method skip a 16-byte start address before the
                // first data column.
                return fillRecordFromMemory(result, rowOffset, true);
            } else if (ipNumber.compareTo(ipFrom) < 0) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }

        result.setStatus("IP_ADDRESS_NOT_FOUND");
        return result;
    }

    /**
     * Sets status OK, then fills every field whose column is non-zero by reading the 4-byte cell
     * of the found row through databaseFile. String fields hold a position pointing to a
     * length-prefixed string; latitude and longitude hold float bits inline. The caller must hold
     * lock.
     */
    private IPResult fillRecordFromFile(IPResult result, long rowOffset, boolean ipv6) throws IOException {
        // x is the width of the start address. Column n sits at rowOffset + x + (n - 2) * 4,
        // because column 1 is that address. Example: column 3 is at rowOffset + 8 for IPv4 and
        // rowOffset + 20 for IPv6.
        int x = ipv6 ? 16 : 4;
        result.setStatus("OK");

        if (this.countryCodeColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.countryCodeColumn - 2) * 4));
            String countryShort = readString(dataOffset);
            // The second string is read 3 bytes after the first, which fits a first string of one
            // length byte plus two bytes.
            String countryLong = readString(dataOffset + 3);
            result.setCountryShort(countryShort);
            result.setCountryLong(countryLong);
        }

        if (this.regionNameColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.regionNameColumn - 2) * 4));
            String region = readString(dataOffset);
            result.setRegion(region);
        }

        if (this.cityNameColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.cityNameColumn - 2) * 4));
            String city = readString(dataOffset);
            result.setCity(city);
        }

        if (this.ispColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.ispColumn - 2) * 4));
            String isp = readString(dataOffset);
            result.setISP(isp);
        }

        if (this.latitudeColumn > 0) {
            // Read through readFloat, not followed as a pointer: the cell itself holds the value.
            float latitude = readFloat(rowOffset + x + ((this.latitudeColumn - 2) * 4));
            result.setLatitude(latitude);
        }

        if (this.longitudeColumn > 0) {
            float longitude = readFloat(rowOffset + x + ((this.longitudeColumn - 2) * 4));
            result.setLongitude(longitude);
        }

        if (this.domainColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.domainColumn - 2) * 4));
            String domain = readString(dataOffset);
            result.setDomain(domain);
        }

        if (this.zipCodeColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.zipCodeColumn - 2) * 4));
            String zipCode = readString(dataOffset);
            result.setZipCode(zipCode);
        }

        if (this.timeZoneColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.timeZoneColumn - 2) * 4));
            String timeZone = readString(dataOffset);
            result.setTimeZone(timeZone);
        }

        if (this.netSpeedColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.netSpeedColumn - 2) * 4));
            String netSpeed = readString(dataOffset);
            result.setNetSpeed(netSpeed);
        }

        if (this.iddCodeColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.iddCodeColumn - 2) * 4));
            String iDDCode = readString(dataOffset);
            result.setIDDCode(iDDCode);
        }

        if (this.areaCodeColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.areaCodeColumn - 2) * 4));
            String areaCode = readString(dataOffset);
            result.setAreaCode(areaCode);
        }

        if (this.weatherStationCodeColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.weatherStationCodeColumn - 2) * 4));
            String weatherStationCode = readString(dataOffset);
            result.setWeatherStationCode(weatherStationCode);
        }

        if (this.weatherStationNameColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.weatherStationNameColumn - 2) * 4));
            String weatherStationName = readString(dataOffset);
            result.setWeatherStationName(weatherStationName);
        }

        if (this.mobileCountryCodeColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.mobileCountryCodeColumn - 2) * 4));
            String mCC = readString(dataOffset);
            result.setMCC(mCC);
        }

        if (this.mobileNetworkCodeColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.mobileNetworkCodeColumn - 2) * 4));
            String mNC = readString(dataOffset);
            result.setMNC(mNC);
        }

        if (this.mobileBrandColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.mobileBrandColumn - 2) * 4));
            String mobileBrand = readString(dataOffset);
            result.setMobileBrand(mobileBrand);
        }

        if (this.elevationColumn > 0) {
            // Elevation is stored as a string pointer like most fields, not inline like the
            // coordinates.
            long dataOffset = readUInt32(rowOffset + x + ((this.elevationColumn - 2) * 4));
            String elevation = readString(dataOffset);
            result.setElevation(elevation);
        }

        if (this.usageTypeColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.usageTypeColumn - 2) * 4));
            String usageType = readString(dataOffset);
            result.setUsageType(usageType);
        }

        if (this.addressTypeColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.addressTypeColumn - 2) * 4));
            String addressType = readString(dataOffset);
            result.setAddressType(addressType);
        }

        if (this.categoryColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.categoryColumn - 2) * 4));
            String category = readString(dataOffset);
            result.setCategory(category);
        }

        if (this.districtColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.districtColumn - 2) * 4));
            String district = readString(dataOffset);
            result.setDistrict(district);
        }

        if (this.asnColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.asnColumn - 2) * 4));
            String aSN = readString(dataOffset);
            result.setASN(aSN);
        }

        if (this.asColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.asColumn - 2) * 4));
            String aS = readString(dataOffset);
            result.setAS(aS);
        }

        if (this.asDomainColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.asDomainColumn - 2) * 4));
            String aSDomain = readString(dataOffset);
            result.setASDomain(aSDomain);
        }

        if (this.asUsageTypeColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.asUsageTypeColumn - 2) * 4));
            String aSUsageType = readString(dataOffset);
            result.setASUsageType(aSUsageType);
        }

        // Only type 26 has a non-zero asCidr column, so for other types this and the other AS
        // fields are skipped.
        if (this.asCidrColumn > 0) {
            long dataOffset = readUInt32(rowOffset + x + ((this.asCidrColumn - 2) * 4));
            String aSCIDR = readString(dataOffset);
            result.setASCIDR(aSCIDR);
        }

        return result;
    }

    /**
     * Same field walk as fillRecordFromFile, but cells, floats and strings all come from
     * mappedSegment, so it needs no lock. Column layout and the country string pair follow the
     * same rules.
     */
    private IPResult fillRecordFromMemory(IPResult result, long rowOffset, boolean ipv6) throws IOException {
        int x = ipv6 ? 16 : 4;
        result.setStatus("OK");

        if (this.countryCodeColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.countryCodeColumn - 2) * 4));
            String countryShort = readStringMapped(dataOffset);
            // As in the file path, the long country string starts 3 bytes after the short one.
            String countryLong = readStringMapped(dataOffset + 3);
            result.setCountryShort(countryShort);
            result.setCountryLong(countryLong);
        }

        if (this.regionNameColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.regionNameColumn - 2) * 4));
            String region = readStringMapped(dataOffset);
            result.setRegion(region);
        }

        if (this.cityNameColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.cityNameColumn - 2) * 4));
            String city = readStringMapped(dataOffset);
            result.setCity(city);
        }

        if (this.ispColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.ispColumn - 2) * 4));
            String isp = readStringMapped(dataOffset);
            result.setISP(isp);
        }

        if (this.latitudeColumn > 0) {
            // Inline float cell, reinterpreted through readFloatMapped.
            float latitude = readFloatMapped(rowOffset + x + ((this.latitudeColumn - 2) * 4));
            result.setLatitude(latitude);
        }

        if (this.longitudeColumn > 0) {
            float longitude = readFloatMapped(rowOffset + x + ((this.longitudeColumn - 2) * 4));
            result.setLongitude(longitude);
        }

        if (this.domainColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.domainColumn - 2) * 4));
            String domain = readStringMapped(dataOffset);
            result.setDomain(domain);
        }

        if (this.zipCodeColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.zipCodeColumn - 2) * 4));
            String zipCode = readStringMapped(dataOffset);
            result.setZipCode(zipCode);
        }

        if (this.timeZoneColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.timeZoneColumn - 2) * 4));
            String timeZone = readStringMapped(dataOffset);
            result.setTimeZone(timeZone);
        }

        if (this.netSpeedColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.netSpeedColumn - 2) * 4));
            String netSpeed = readStringMapped(dataOffset);
            result.setNetSpeed(netSpeed);
        }

        if (this.iddCodeColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.iddCodeColumn - 2) * 4));
            String iDDCode = readStringMapped(dataOffset);
            result.setIDDCode(iDDCode);
        }

        if (this.areaCodeColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.areaCodeColumn - 2) * 4));
            String areaCode = readStringMapped(dataOffset);
            result.setAreaCode(areaCode);
        }

        if (this.weatherStationCodeColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.weatherStationCodeColumn - 2) * 4));
            String weatherStationCode = readStringMapped(dataOffset);
            result.setWeatherStationCode(weatherStationCode);
        }

        if (this.weatherStationNameColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.weatherStationNameColumn - 2) * 4));
            String weatherStationName = readStringMapped(dataOffset);
            result.setWeatherStationName(weatherStationName);
        }

        if (this.mobileCountryCodeColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.mobileCountryCodeColumn - 2) * 4));
            String mCC = readStringMapped(dataOffset);
            result.setMCC(mCC);
        }

        if (this.mobileNetworkCodeColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.mobileNetworkCodeColumn - 2) * 4));
            String mNC = readStringMapped(dataOffset);
            result.setMNC(mNC);
        }

        if (this.mobileBrandColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.mobileBrandColumn - 2) * 4));
            String mobileBrand = readStringMapped(dataOffset);
            result.setMobileBrand(mobileBrand);
        }

        if (this.elevationColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.elevationColumn - 2) * 4));
            String elevation = readStringMapped(dataOffset);
            result.setElevation(elevation);
        }

        if (this.usageTypeColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.usageTypeColumn - 2) * 4));
            String usageType = readStringMapped(dataOffset);
            result.setUsageType(usageType);
        }

        if (this.addressTypeColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.addressTypeColumn - 2) * 4));
            String addressType = readStringMapped(dataOffset);
            result.setAddressType(addressType);
        }

        if (this.categoryColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.categoryColumn - 2) * 4));
            String category = readStringMapped(dataOffset);
            result.setCategory(category);
        }

        if (this.districtColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.districtColumn - 2) * 4));
            String district = readStringMapped(dataOffset);
            result.setDistrict(district);
        }

        if (this.asnColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.asnColumn - 2) * 4));
            String aSN = readStringMapped(dataOffset);
            result.setASN(aSN);
        }

        if (this.asColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.asColumn - 2) * 4));
            String aS = readStringMapped(dataOffset);
            result.setAS(aS);
        }

        if (this.asDomainColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.asDomainColumn - 2) * 4));
            String aSDomain = readStringMapped(dataOffset);
            result.setASDomain(aSDomain);
        }

        if (this.asUsageTypeColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.asUsageTypeColumn - 2) * 4));
            String aSUsageType = readStringMapped(dataOffset);
            result.setASUsageType(aSUsageType);
        }

        if (this.asCidrColumn > 0) {
            long dataOffset = readUInt32Mapped(rowOffset + x + ((this.asCidrColumn - 2) * 4));
            String aSCIDR = readStringMapped(dataOffset);
            result.setASCIDR(aSCIDR);
        }

        return result;
    }

    /**
     * Loads the fixed header at one-based positions. Byte 1 is the type, byte 2 the column count,
     * and bytes 3 to 5 the date. Positions 6 to 29 hold six little-endian 32-bit counts and
     * offsets, 30 and 31 hold single-byte record lengths, and 32 holds a 32-bit offset. It then
     * copies column numbers from the offset tables.
     */
    private void readHeader() throws IOException {
        // Called from Open with lock held. In mapped mode mappedSegment is already set, so these
        // reads use the segment.
        this.databaseType = readByte(1);
        this.columnCount = readByte(2);
        this.databaseYear = readByte(3);
        this.databaseMonth = readByte(4);
        this.databaseDay = readByte(5);
        // The IPv4 and IPv6 high indexes bound their row searches when the matching index offset
        // is zero.
        this.ipv4HighIndex = readUInt32(6);
        this.ipv4DataOffset = readUInt32(10);
        this.ipv6HighIndex = readUInt32(14);
        this.ipv6DataOffset = readUInt32(18);
        this.ipv4IndexOffset = readUInt32(22);
        this.ipv6IndexOffset = readUInt32(26);
        this.ipv4RecordLength = readByte(30);
        this.ipv6RecordLength = readByte(31);  // Read but not used
        this.productInfoOffset = readUInt32(32);  // Read but not used
        // A file with no IPv6 rows reports a zero high index, which disables IPv6 lookups.
        this.ipv6Supported = this.ipv6HighIndex > 0;

        // Types outside 1 to 26 would index past the tables, so they are not assigned here and the
        // column fields keep their current values.
        if (this.databaseType >= 1 && this.databaseType <= 26) {
            this.countryCodeColumn = countryCodeOffsets[this.databaseType];
            this.regionNameColumn = regionNameOffsets[this.databaseType];
            this.cityNameColumn = cityNameOffsets[this.databaseType];
            this.ispColumn = ispOffsets[this.databaseType];
            this.latitudeColumn = latitudeOffsets[this.databaseType];
            this.longitudeColumn = longitudeOffsets[this.databaseType];
            this.domainColumn = domainOffsets[this.databaseType];
            this.zipCodeColumn = zipCodeOffsets[this.databaseType];
            this.timeZoneColumn = timeZoneOffsets[this.databaseType];
            this.netSpeedColumn = netSpeedOffsets[this.databaseType];
            this.iddCodeColumn = iddCodeOffsets[this.databaseType];
            this.areaCodeColumn = areaCodeOffsets[this.databaseType];
            this.weatherStationCodeColumn = weatherStationCodeOffsets[this.databaseType];
            this.weatherStationNameColumn = weatherStationNameOffsets[this.databaseType];
            this.mobileCountryCodeColumn = mobileCountryCodeOffsets[this.databaseType];
            this.mobileNetworkCodeColumn = mobileNetworkCodeOffsets[this.databaseType];
            this.mobileBrandColumn = mobileBrandOffsets[this.databaseType];
            this.elevationColumn = elevationOffsets[this.databaseType];
            this.usageTypeColumn = usageTypeOffsets[this.databaseType];
            this.addressTypeColumn = addressTypeOffsets[this.databaseType];
            this.categoryColumn = categoryOffsets[this.databaseType];
            this.districtColumn = districtOffsets[this.databaseType];
            this.asnColumn = asnOffsets[this.databaseType];
            this.asColumn = asOffsets[this.databaseType];
            this.asDomainColumn = asDomainOffsets[this.databaseType];
            this.asUsageTypeColumn = asUsageTypeOffsets[this.databaseType];
            this.asCidrColumn = asCidrOffsets[this.databaseType];
        }
    }

    /**
     * Takes a one-based position; subtracting 1 gives the zero-based offset used by both the
     * segment and the file. Example: readByte(1) reads the first byte of the file.
     */
    private int readByte(long offset) throws IOException {
        // Checking mappedSegment as well as memoryMapped makes the file path the one taken
        // whenever no segment exists.
        if (memoryMapped && mappedSegment != null) {
            // Read directly from the mapped segment
            return mappedSegment.get(ValueLayout.JAVA_BYTE, offset - 1) & 0xFF;
        } else {
            // Fallback for non-memory-mapped mode
            databaseFile.seek(offset - 1);
            // Returns 0 to 255, not a signed Java byte.
            return databaseFile.readUnsignedByte();
        }
    }

    /**
     * Reads an unsigned little-endian 32-bit value at a one-based offset and returns it in a long,
     * so values above Integer.MAX_VALUE stay positive.
     */
    private long readUInt32(long offset) throws IOException {
        if (memoryMapped && mappedSegment != null) {
            return readUInt32Mapped(offset);
        } else {
            databaseFile.seek(offset - 1);
            byte[] bytes = new byte[4];
            databaseFile.readFully(bytes);
            // Byte 0 is the least significant. Example: bytes 10 27 00 00 give 0x2710, which is
            // 10000.
            return ((long)(bytes[3] & 0xFF) << 24) |
                   ((long)(bytes[2] & 0xFF) << 16) |
                   ((long)(bytes[1] & 0xFF) << 8) |
                   (bytes[0] & 0xFF);
        }
    }

    /**
     * Reads 16 little-endian bytes at a one-based offset as a non-negative 128-bit number.
     */
    private BigInteger readUInt128(long offset) throws IOException {
        if (memoryMapped && mappedSegment != null) {
            // Read directly from the mapped segment
            return readUInt128Mapped(offset);
        } else {
            byte[] bytes = new byte[16];
            databaseFile.seek(offset - 1);
            databaseFile.readFully(bytes);
            // Reverse array for BigInteger
            byte[] reversed = new byte[16];
            // BigInteger expects big-endian bytes, so the file's little-endian order is reversed
            // first.
            for (int i = 0; i < 16; i++) {
                reversed[i] = bytes[15 - i];
            }
            // Signum 1 keeps values with the top bit set positive.
            return new BigInteger(1, reversed);
        }
    }

    /**
     * The int cast keeps the 32 bits unchanged, and intBitsToFloat reinterprets them as an IEEE
     * 754 float instead of converting the number.
     */
    private float readFloat(long offset) throws IOException {
        return Float.intBitsToFloat((int)readUInt32(offset));
    }

    /**
     * Unlike the numeric readers, position is used as a zero-based offset, as in readStringMapped.
     * It points at a length byte followed by that many UTF-8 bytes, so a length of 0 gives an
     * empty string.
     */
    private String readString(long position) throws IOException {
        if (memoryMapped && mappedSegment != null) {
            // Read directly from the mapped segment
            return readStringMapped(position);
        } else {
            databaseFile.seek(position);
            // The unsigned length byte limits a string to 255 bytes.
            int size = databaseFile.readUnsignedByte();
            byte[] bytes = new byte[size];
            databaseFile.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    // Memory-mapped read methods using the foreign memory API

    private long readUInt32Mapped(long offset) {
        // Zero-copy read via MemorySegment; masked to avoid sign-extension.
        return mappedSegment.get(intLayoutLittleEndian, offset - 1) & 0xFFFFFFFFL;
    }

    /**
     * Copies 16 bytes from the segment at a one-based offset. If they run past the mapping,
     * asSlice throws IndexOutOfBoundsException, which IPQuery reports as DATABASE_ERROR.
     */
    private BigInteger readUInt128Mapped(long offset) {
        // Read 16 bytes using MemorySegment
        byte[] bytes = mappedSegment.asSlice(offset - 1, 16).toArray(ValueLayout.JAVA_BYTE);
        // Reverse for BigInteger (little-endian to big-endian)
        byte[] reversed = new byte[16];
        for (int i = 0; i < 16; i++) {
            reversed[i] = bytes[15 - i];
        }
        return new BigInteger(1, reversed);
    }

    /**
     * Same bit reinterpretation as readFloat, taken from the mapped segment.
     */
    private float readFloatMapped(long offset) {
        return Float.intBitsToFloat((int)readUInt32Mapped(offset));
    }

    /**
     * The offset is zero-based and used without adjustment, matching the file path in readString.
     */
    private String readStringMapped(long offset) {
        // Length-prefixed string: 1 length byte followed by up to 255 UTF-8 bytes.
        int len = mappedSegment.get(ValueLayout.JAVA_BYTE, offset) & 0xFF;
        // If a length byte would run past the end of the segment, asSlice throws instead of
        // reading outside the mapping.
        byte[] bytes = mappedSegment.asSlice(offset + 1, len).toArray(ValueLayout.JAVA_BYTE);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The type byte from the last header read, or 0 if no header has been read yet.
     */
    public int getDatabaseType() {
        return databaseType;
    }

    /**
     * Formats the three header date bytes as a 20-prefixed year, a month and a day, each
     * zero-padded to two digits. It does not check loaded, so before any Open it returns
     * 2000-00-00.
     */
    public String getDatabaseVersion() {
        return String.format(Locale.ROOT, "20%02d-%02d-%02d", databaseYear, databaseMonth, databaseDay);
    }

    /**
     * Get the database date as a LocalDate object.
     *
     * @return Database date, or null if database not loaded
     */
    public LocalDate getDatabaseDate() {
        // Unlike getDatabaseVersion, returns null when nothing is loaded instead of formatting
        // zero fields.
        if (!loaded) {
            return null;
        }
        // The year byte counts from 2000. LocalDate.of throws DateTimeException if the header's
        // month and day do not form a valid date.
        return LocalDate.of(2000 + databaseYear, databaseMonth, databaseDay);
    }

    /**
     * Reads the volatile flag, so it reflects the latest Open or Close from any thread.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Set by readHeader from ipv6HighIndex > 0. Close does not clear it.
     */
    public boolean hasIPv6Support() {
        return ipv6Supported;
    }

    /**
     * The path passed to the most recent Open, recorded even if that call then failed. Close does
     * not clear it.
     */
    public String getDatabasePath() {
        return databaseFilePath;
    }
}

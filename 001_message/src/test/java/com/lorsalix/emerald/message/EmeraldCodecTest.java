/*
 * Round-trips one message holding a field per type code through both byte orders and all six
 * formats. It also checks the header bytes, appending to a char array, and the decoder's status
 * for partial, stacked, skipped and unreadable input. Each call to message() builds a new message,
 * so no encode or decode pass shares objects with another. Only the implicit formats need the
 * template registry; the typed ones decode with an empty one.
 */
package com.lorsalix.emerald.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Implementing the field-type interface lets the eType codes and API_ limits be used unqualified.
 */
public class EmeraldCodecTest implements EmeraldMessageFieldTypes
{
    static final long ID = 4242; // 0x1092

    /** One field of every type at its limits, and a last field that is not set. */
    static EmeraldMessage message(byte format) throws EmeraldException
    {
        // Fields of the nested message: a long whose name "char" repeats a top-level name, a char
        // array, and a ushort array created with no value.
        EmeraldMessageField[] sub = {
            new EmeraldMessageField("char", eTypeLong, new Integer(-1)), // name repeats a field's
            new EmeraldMessageField("s", eTypeCharArray, "x"),
            new EmeraldMessageField("unset", eTypeUshortArray) };
        // Each row is {name, value}, and the row order matters because the loop below uses the row
        // index as the field's type code.
        Object[][] fields = {
            {"none", null}, {"char", new Integer(API_CHAR_MIN)}, {"short", new Integer(API_SHORT_MAX)},
            {"long", new Integer(API_LONG_MIN)}, {"uchar", new Integer(API_UCHAR_MAX)},
            {"ushort", new Integer(API_USHORT_MAX)}, {"ulong", new Long(API_ULONG_MAX)},
            {"float", new Float(API_FLOAT_MAX)}, {"double", new Double(-Double.MAX_VALUE)},
            {"time", new EmeraldTimeStamp(1234567890123L)}, {"ip", "10.1.2.255"},
            {"ether", new EmeraldEtherAddr("00:1a:2b:3c:4d:ff")}, {"fields", sub}, {"chars", "text"},
            {"shorts", new short[] {Short.MIN_VALUE, Short.MAX_VALUE}},
            {"longs", new int[] {API_LONG_MIN, API_LONG_MAX}}, {"uchars", new short[] {0, 255}},
            {"ushorts", new int[] {0, API_USHORT_MAX}}, {"ulongs", new long[] {0, API_ULONG_MAX}},
            {"floats", new float[] {API_FLOAT_MIN, Float.MIN_VALUE}},
            {"doubles", new double[] {Double.MIN_VALUE, Double.MAX_VALUE}},
            {"times", new EmeraldTimeStamp[] {new EmeraldTimeStamp(-1), new EmeraldTimeStamp(4102444800999L)}},
            {"ips", new EmeraldIPAddr[] {new EmeraldIPAddr("::1"), new EmeraldIPAddr("fe80::1:2")}},
            {"ethers", new EmeraldEtherAddr[] {new EmeraldEtherAddr("ff:ff:ff:ff:ff:ff")}},
            {"strings", new String[] {"a", ""}}, {"unset", null} };
        // Sized to the row count, so every row gets a slot.
        EmeraldMessage m = new EmeraldMessage(fields.length);
        for (byte i = 0; i < fields.length; i++) {
            // The byte index is both slot and type code, which holds while there are fewer than
            // 128 rows; the last row instead gets eTypeUshort with a null value and is the one
            // unset field.
            byte fType = (i == fields.length - 1) ? eTypeUshort : i;
            m.fields[i] = new EmeraldMessageField((String)fields[i][0], fType, fields[i][1]);
        }
        // The round trip asserts that these header values come back, so the negative sequence
        // number -7 must survive encoding.
        m.messageID = ID;
        m.format = format;
        m.version = API_VERSION_0p0;
        m.sequenceNumber = -7;
        m.timestamp = new EmeraldTimeStamp(987654321012L);
        return m;
    }

    @Test
    public void roundTripEachFormatAndByteOrder() throws EmeraldException
    {
        // The implicit-format message serves as the template that 'I' and 'i' need; without it an
        // implicit message does not decode, as decodeStatusFromTheMark shows.
        EmeraldTemplateRegistry registry = new EmeraldTemplateRegistry();
        registry.addTemplate(message(EmeraldMessage.eMF_ImplicitEncoding));
        String[] codecs = {EmeraldCodecs.EmeraldBigCodec, EmeraldCodecs.EmeraldLittleCodec};
        // Six format letters; the lowercase ones are the sparse forms, which the check at the
        // "sparse" flag relies on.
        for (byte format : "IiTtFf".getBytes()) {
            for (String codec : codecs) {
                EmeraldMessage m = message(format);
                byte[] bytes = EmeraldCodecs.EncodeMessage(m, codec);
                EmeraldMessage d = EmeraldCodecs.DecodeMessage(bytes, registry, codec);
                String what = (char)format + " " + codec;
                // numBytes must equal the encoded length, so the decoder consumed exactly this one
                // message.
                assertEquals(what, bytes.length, d.numBytes);
                int last = m.fields.length - 1;
                // Stops before the unset field, whose decoded form depends on the format and is
                // checked below.
                for (int i = 0; i < last; i++) {
                    assertEquals(what + " " + m.fields[i], 0, m.fields[i].compareTo(d.fields[i]));
                }
                // Sparse formats carry only set fields; the others write an unset one as 0.
                boolean sparse = (format >= 'a');
                assertEquals(what, !sparse, d.fields[last].isPresent);
                // A non-sparse decode yields Integer 0 for the unset ushort, compared with equals.
                assertEquals(what, sparse ? null : new Integer(0), d.fields[last].value);
                assertEquals(what, m.timestamp, d.timestamp);
                // The decoded version must be the very same constant object, not an equal copy.
                assertSame(what, API_VERSION_0p0, d.version);
                assertEquals(what, format, d.format);
                assertEquals(what, -7, d.sequenceNumber);
            }
        }
    }

    @Test
    public void appendToACharArraySetFromAString() throws EmeraldException
    {
        EmeraldMessageField f = new EmeraldMessageField("s", eTypeCharArray, "ab");
        // Appends a char to a field whose value was set as the String "ab".
        f.addFieldElement('c');
        f.checkValidity();
        assertEquals("abc", f.getString());
    }

    @Test
    public void headerLayoutAndByteOrder() throws EmeraldException
    {
        byte[] big = EmeraldCodecs.EncodeMessage(message(EmeraldMessage.eMF_TypedEncoding), "EmeraldBig");
        byte[] little = EmeraldCodecs.EncodeMessage(message(EmeraldMessage.eMF_TypedEncoding), "EmeraldLittle");
        // The first four bytes are text: the version "0.0" followed by the format letter 'T'.
        assertEquals("0.0T", new String(big, 0, 4));
        assertEquals(big.length, little.length);
        // Bytes 4..7 hold the total length, big-endian; only the low two bytes are built, so this
        // holds for messages under 65536 bytes, e.g. 300 gives {0, 0, 1, 44}.
        byte[] len = {0, 0, (byte)(big.length >> 8), (byte)big.length};
        assertArrayEquals(len, Arrays.copyOfRange(big, 4, 8));
        // Little-endian stores the same four length bytes reversed.
        assertArrayEquals(new byte[] {len[3], len[2], 0, 0}, Arrays.copyOfRange(little, 4, 8));
        // Bytes 8..11 hold the message ID 4242, which is 0x1092.
        assertArrayEquals(new byte[] {0, 0, 0x10, (byte)0x92}, Arrays.copyOfRange(big, 8, 12));
        assertArrayEquals(new byte[] {(byte)0x92, 0x10, 0, 0}, Arrays.copyOfRange(little, 8, 12));
    }

    @Test
    public void decodeStatusFromTheMark() throws EmeraldException
    {
        EmeraldDecoder decoder = EmeraldCodecs.GetDecoder(EmeraldCodecs.EmeraldLittleCodec);
        EmeraldTemplateRegistry none = new EmeraldTemplateRegistry();
        byte[] typed = EmeraldCodecs.EncodeMessage(message(EmeraldMessage.eMF_TypedSparseEncoding),
                                                   EmeraldCodecs.EmeraldLittleCodec);
        EmeraldCodecBuffer buffer = new EmeraldCodecBuffer();
        // Ten bytes are fewer than a header, so the decoder must ask for more.
        buffer.addBytes(typed, 10);
        assertTrue(decoder.decodeMessage(buffer, none).need_more());
        // Before a header is read, num_bytes reports HeaderLength.
        assertEquals(EmeraldDecoder.HeaderLength, decoder.decodeMessage(buffer, none).num_bytes);
        buffer.reset();
        // All but the last byte: the header is now readable, so num_bytes reports the full message
        // length while it still needs more.
        buffer.addBytes(typed, typed.length - 1);
        assertEquals(typed.length, decoder.decodeMessage(buffer, none).num_bytes);

        // Two messages: the first decodes alone and the mark stays; no template gives no names.
        buffer.addBytes(new byte[] {typed[typed.length - 1]});
        buffer.addBytes(typed);
        EmeraldDecodeStatus status = decoder.decodeMessage(buffer, none);
        assertTrue(status.is_ok());
        assertEquals(typed.length, status.num_bytes);
        // After decoding the first message, the buffer mark is still 0.
        assertEquals(0, buffer.mark);
        // With no template, names stay null and the char field's value comes back as a Byte.
        assertNull(status.message.fields[1].name);
        assertEquals(new Byte((byte)API_CHAR_MIN), status.message.fields[1].value);

        // Skipped: an implicit message without its template, and a field type out of range.
        byte[] implicit = EmeraldCodecs.EncodeMessage(message(EmeraldMessage.eMF_ImplicitEncoding),
                                                      EmeraldCodecs.EmeraldLittleCodec);
        // Decoding an implicit message with no matching template returns null.
        assertNull(EmeraldCodecs.DecodeMessage(implicit, none, EmeraldCodecs.EmeraldLittleCodec));
        typed[EmeraldDecoder.HeaderLength + 4 + 2] = 99; // type of the first field carried, past the index
        byte[][] skipped = {implicit, typed};
        for (byte[] bytes : skipped) {
            status = decoder.decodeMessage(new EmeraldCodecBuffer(bytes), none);
            assertTrue(status.do_skip());
            // A skip status reports the whole message length, so the caller can step past it, and
            // the header's messageID is still filled in.
            assertEquals(bytes.length, status.num_bytes);
            assertEquals(ID, status.message.messageID);
            assertTrue(status.failure instanceof EmeraldExceptionInvalidDecode);
        }

        // Not a header: the end of the message is unknown.
        typed[2] = '9';
        status = decoder.decodeMessage(new EmeraldCodecBuffer(typed), none);
        assertEquals(EmeraldDecodeStatus.RETURN_EXCEPTION, status.decode_status);
        assertTrue(status.failure.getMessage().contains("Unsupported version"));
    }
}

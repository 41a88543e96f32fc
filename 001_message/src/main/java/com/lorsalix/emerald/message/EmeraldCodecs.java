/*
 * Selects between the two codecs named by EmeraldBigCodec and EmeraldLittleCodec, and offers
 * one-call encoding and decoding of EmeraldMessage objects. GetCodecName normalises every accepted
 * spelling to one of the two name constants, and GetEncoder and GetDecoder build a fresh codec for
 * it. EncodeMessage and DecodeMessage instead reuse one cached encoder and one cached decoder,
 * replaced under a lock on version_string when a different codec name is requested. They log
 * failures and return null rather than throwing.
 */
package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;

public abstract class EmeraldCodecs {
	public static final String version_string =
            "$Id: EmeraldCodecs.java,v 2.3 2007/02/08 22:10:45 jdoe Exp $";
	
	public static final String EmeraldBigCodec = "eTCF_EmeraldBig";

	public static final String EmeraldLittleCodec = "eTCF_EmeraldLittle";

    public static final String DefaultCodec = EmeraldBigCodec;

	/**
	 * EncodeMessage reads and replaces this encoder and its name together while holding the lock
	 * on version_string.
	 */
	public static EmeraldEncoder PriorEncoder = null;
	public static String PriorEncoderName = null;

	/**
	 * Decoder counterpart of the encoder cache, managed the same way by DecodeMessage.
	 */
	public static EmeraldDecoder PriorDecoder = null;
	public static String PriorDecoderName = null;

    /**
     * Returns one of the two constants rather than the argument, so callers may compare the result
     * with ==; null selects EmeraldBigCodec.
     */
    public static String GetCodecName(String codec_select)
        throws EmeraldException
    {
        String retVal = EmeraldBigCodec;

        if(codec_select == null) {
            //
            // We already have the default selected
            //
        } else if(codec_select == EmeraldBigCodec) {
            // Reference equality only catches callers passing the constants themselves; equal
            // strings from elsewhere fall through to the case-insensitive tests below.
            retVal = EmeraldBigCodec;
        } else if(codec_select == EmeraldLittleCodec) {
            retVal = EmeraldLittleCodec;
        } else if(EmeraldBigCodec.equalsIgnoreCase(codec_select)) {
            retVal = EmeraldBigCodec;
        } else if(EmeraldLittleCodec.equalsIgnoreCase(codec_select)) {
            retVal = EmeraldLittleCodec;
        } else if(codec_select.equalsIgnoreCase("EmeraldBig") ) {
            retVal = EmeraldBigCodec;
        } else if(codec_select.equalsIgnoreCase("EmeraldLittle") ) {
            retVal = EmeraldLittleCodec;
        } else {
            throw new EmeraldExceptionNotSupported("Unsupported codec: " +
                                                          codec_select);
        }
        return retVal;
    }

    public static EmeraldEncoder GetEncoder(String codec_select)
        throws EmeraldException
    {
        EmeraldEncoder retVal = null;

        codec_select = GetCodecName(codec_select);

        // Reference comparison works because GetCodecName only returns one of the two constants.
        if(codec_select == EmeraldBigCodec) {
            retVal = new EmeraldBigEncoder();
        } else if(codec_select == EmeraldLittleCodec) {
            retVal = new EmeraldLittleEncoder();
        } else {
            throw new EmeraldExceptionNotSupported("Unsupported encoder: " +
                                                          codec_select);
        }

        return retVal;
    }

    public static EmeraldDecoder GetDecoder(String codec_select)
        throws EmeraldException
    {
        EmeraldDecoder retVal = null;

        codec_select = GetCodecName(codec_select);

        if(codec_select == EmeraldBigCodec) {
            retVal = new EmeraldBigDecoder();
        } else if(codec_select == EmeraldLittleCodec) {
            retVal = new EmeraldLittleDecoder();
        } else {
            throw new EmeraldExceptionNotSupported("Unsupported decoder: " +
                                                          codec_select);
        }

        return retVal;
    }

    public static byte[] EncodeMessage(EmeraldMessage m) {
        return EncodeMessage(m, DefaultCodec);
    }

    public static byte[] EncodeMessage(EmeraldMessage m, String codec_select)
    {
        byte[] retVal = null;
        try {
            EmeraldEncoder encoder = null;

            String encoder_name = GetCodecName(codec_select);

            synchronized(version_string) {
                // Comparing names by reference holds because encoder_name always comes from
                // GetCodecName; the cached encoder is replaced only when the codec changes.
                if(PriorEncoder == null ||
                   PriorEncoderName != encoder_name) 
                {
                    PriorEncoder = GetEncoder(encoder_name);
                    PriorEncoderName = encoder_name;
                }
                encoder = PriorEncoder;
            }

            // Runs after the lock is released, using the encoder read under the lock even if
            // another call replaces the cache meanwhile.
            retVal = encoder.encodeMessage(m);
        } catch (Throwable t) {
            Logger.LogError(EmeraldCodecs.class, t);
            retVal = null;
        }

        return retVal;
    }

    public static EmeraldMessage DecodeMessage(byte[] buffer) {
        // Decodes with no template registry and the default codec.
        return DecodeMessage(buffer, null, DefaultCodec);
    }

    public static EmeraldMessage DecodeMessage(byte[] buffer,
                                               EmeraldTemplateRegistry registry)
    {
        return DecodeMessage(buffer, registry, DefaultCodec);
    }

    public static EmeraldMessage DecodeMessage(byte[] buffer,
                                               EmeraldTemplateRegistry registry,
                                               String codec_select)
    {
        EmeraldMessage retVal = null;
        try {
            EmeraldDecoder decoder = null;

            String decoder_name = GetCodecName(codec_select);

            synchronized(version_string) {
                if(PriorDecoder == null ||
                   PriorDecoderName != decoder_name) 
                {
                    PriorDecoder = GetDecoder(decoder_name);
                    PriorDecoderName = decoder_name;
                }
                decoder = PriorDecoder;
            }
            
            // Wraps the caller's array without copying; the buffer starts with mark 0 and length
            // equal to the array's length.
            EmeraldCodecBuffer cbuff = new EmeraldCodecBuffer(buffer);
            EmeraldDecodeStatus status = decoder.decodeMessage(cbuff,
                                                               registry,
                                                               null);
            // A failed status is logged and gives null, the same result as an exception, so
            // callers cannot tell the two apart.
            if(status.is_ok()) {
                retVal = status.message;
            } else {
                status.log();
            }
        } catch (Throwable t) {
            Logger.LogError(EmeraldCodecs.class, t);
            retVal = null;
        }

        return retVal;
    }
}

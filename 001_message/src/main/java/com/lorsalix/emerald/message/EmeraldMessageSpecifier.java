package com.lorsalix.emerald.message;

import com.lorsalix.util.Utilities;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmeraldMessageSpecifier 
	extends EmeraldResource implements EmeraldMessageFieldTypes, EmeraldTokenizerConstants 
{
	// $Id $ version string
	//
    public 	static final 	String 		version_string	= "$Id: EmeraldMessageSpecifier.java,v 2.20 2007/10/15 23:01:28 skinner Exp $";
    
    // MessageSpecification parsing tokens
    public 	static final 	String 		PTok_Spec 		= "MessageSpecification";
    public 	static final 	String 		PTok_Union 		= "Union";
    
    protected EmeraldTokenizer.Commentary cmt_header 	= null;
    protected EmeraldTokenizer.Commentary cmt_trailer 	= null;
    
	protected EmeraldMessage template;
	
	public int numFields(){return template.numFields();}
	public synchronized EmeraldMessage get_template() {return template;}
	
	public EmeraldMessageSpecifier()
	{
		// The template starts with a count of -1. parse_spec later replaces its fields array as a
		// whole.
		template = messageSpecifierFactory(-1);
	}
	
	public void checkSpecification(EmeraldMessage message)
	throws EmeraldException
	{
		if(message == null)
			throw spec_exception("Null message pointer");
		
		// This calls the boolean overload, not MessageSpecifier.checkValidity(), so a template
		// checking itself does not recurse.
		message.checkValidity(false);
		if(message.messageID != template.messageID)
			throw spec_exception("Message ID mis-match "+message);
		
		int num_msg = message.numFields();
		int num_tmp = template.numFields();
		if(num_msg != num_tmp)
			throw spec_exception("Number-of-fields mis-match "+message);
		
		for(int i = 0; i < num_msg; i++)
		{
			// Every template field is built by this class as a FieldSpecifier.
			FieldSpecifier fspec = (FieldSpecifier)template.fields[i];
			fspec.checkSpecification(message.fields[i]);
		}
	}
	
	public String toString()
	{
		return 
			this.getClass().getName()+"(ID="+template.messageID+", numfields="+template.numFields()+")";
	}
	
	/**********************************************************************************
	************
	************	E X C E P T I O N   S U P P O R T
	************	
	**********************************************************************************/
	protected EmeraldException spec_exception(String text)
	{
		return new EmeraldSpecException(text+" for "+this);
	}
	
	public String field_string(EmeraldMessageField field)
	{
		return "\""+field.name+"\", type "
			+field.typeString()
			+" ("+field.fType+")";
	}
	
	/**********************************************************************************
	************
	************	H E A D E R   O P E R A T I O N S
	************	
	**********************************************************************************/
	// Header format constants
	//
	public static final String[] 	HeaderFormats		= {"Implicit", 
															"ImplicitSparse", 
															"Typed", 
															"TypedSparse", 
															"Full", 
															"FullSparse",
															"Unknown"};
	/**
	 * This array is parallel to HeaderFormats. The final 0 stands for "Unknown", which
	 * formatString also returns for any byte not listed.
	 */
	public static final byte[] 		HeaderFormatValues	= {'I','i','T','t','F','f',0};
	public void setFormat(String format)
	throws java.io.IOException
	{
		if(format != null)
		{
			int index = Utilities.FindInList(HeaderFormats, format, true);
			if(index < 0)
				throw new EmeraldTokenizerException(HeaderFormats, format);
	
			template.format = HeaderFormatValues[index];
		}
	}
	public String formatString()
	{
		String ret_val = "Unknown";
		for(int i = 0; i < HeaderFormatValues.length; i++)
			if(template.format == HeaderFormatValues[i])
			{
				ret_val = HeaderFormats[i];
				break;
			}
		
		return ret_val;
	}
	
	// Header version constants
	public static final String[]	HeaderVersions			= {"0.0", "0.1", "0.2"};
	
	public void setVersion(String version)
	throws java.io.IOException
	{
		if(version != null)
		{
			int index = Utilities.FindInList(HeaderVersions, version, true);
			if(index < 0)
				throw new EmeraldTokenizerException(HeaderVersions, version);
	
			// HeaderVersions and API_SUPPORTED_VERSIONS are parallel by index, so their order must
			// stay in step.
			template.version = API_SUPPORTED_VERSIONS[index];
		}
	}
	
	public String versionString()
	{
		String ret_val = new String(template.version);
		return ret_val;
	}
	
	//
    // Additional parameters for this header
    public static final String HdrParam_format	= "format";
    public static final String HdrParam_version	= "version";
    
    public static final String[] HeaderParams = {HdrParam_format, HdrParam_version};
    
	//
	public static String Indent(int indent){return EmeraldTokenizer.Indent(indent);}

	public void store(java.io.PrintWriter out)
	throws java.io.IOException
	{
	    // Header specifying the message ID
	    out.println(PTok_Spec+" "+template.messageID);
	    EmeraldTokenizer.IgnoredComment(out, "numFields "+numFields());
	    
	    if(cmt_header != null)
	    	cmt_header.store(out);
	    
	    // Header parameters
	    out.println(Indent(1)
	    			+HdrParam_format
	    			+"="
	    			+formatString());
	    out.println(Indent(1)
    			+HdrParam_version
    			+"="
    			+versionString());
	    
	    // Message field specifications
	    out.println("{");
	    if(template.fields != null)
	    	for(int i = 0; i < template.fields.length; i++)
	    		((FieldSpecifier)template.fields[i]).store(out, 1);
	    
	    if(cmt_trailer != null)
	    	cmt_trailer.store(out, 1);

	    out.println("}");
	    out.flush();
	}
    
	/**********************************************************************************
	************
	************	M E S S A G E   O B J E C T S
	************	
	**********************************************************************************/
	//
	//	Factory for constructing specialized MessageSpecifier objects 
	//
	protected MessageSpecifier messageSpecifierFactory(int numFields)
	{
		return new MessageSpecifier(numFields);
	}
	
	protected void parse_spec(EmeraldTokenizer tokens)
	throws java.io.IOException
	{
	    // Message ID
		//	0 being an invalid value, out best way to force proper parsing 
		//	is to use it as a minimal filter. Ex: message ID 412.
		//
	    template.messageID = tokens.nextLong(1L, 0xFFFFFFFFL);
	    
		// Additional parameters for this header
	    Hashtable header = tokens.parseNameValueUntil('{', HeaderParams);
	    // Comments gathered before the "{" belong to the header. Those left after the fields
	    // become the trailer.
	    cmt_header = tokens.get_comments();
	    if(header != null)
	    {
	    	setFormat((String)header.get(HdrParam_format));
		    setVersion((String)header.get(HdrParam_version));
	    }
	    
	    // Parse typed elements/values
	    template.fields = getTypedFields(tokens);
	    cmt_trailer = tokens.get_comments();
	}

	//
	//	Append the list of fields which make up this MessageSpecifier by parsing out
	//	field type, name and a default value if one is present. Default values may not
	//	currently be used for arrays but that may change.
	//
	//	Valid field types and formats:
	//
	//	Type <name>
	//	Type <name> =
	//	Type <name> = <value>
	//	Type <name> {<value>...}
	//	Type <name> {
	//		<field_type> <value>
	//	}
	//
	//	We recurse on this method to parse arrays of fields, where the array has a list of
	//	elements of fields like so:
	//
	//	this.<name>
	//	{
	//		Type <name> = <value>
	//		Type <name> = <value>
	//		Type <name> = <value>
	//	}
	//
	protected EmeraldMessageField[] getTypedFields(EmeraldTokenizer tokens)
	throws java.io.IOException
	{
		// Loop until close-brace
		int ttype = tokens.nextToken();
		FieldSpecifier emfs = null;
		Vector fields = null;
		while(ttype != '}')
		{
			String ftype_str = tokens.getFieldTypeStr();
			byte ftype_parsed = tokens.parseFieldType(ftype_str);
			emfs = null;
			EmeraldSpecTypedef td = null;
			if(ftype_parsed == eTypeUnknown)
			{
				// Just in case we have a named typdef.
				td = tokens.findTypedef(ftype_str);
				if(td == null)
					throw tokens.exception_expected("field type");
			}
			
			// This will probably be a string but the user may have used a character
			//	array instead. In such a case, we expect a double-quote in order to
			//	form a regular expression.
			Pattern fpat = null;
			String fname = null;
			// A quoted name is taken as a regex. The field name is then the pattern text itself,
			// which the identity check in checkSpecification relies on.
			if((fpat = tokens.nextRegex("field name")) != null)
				fname = fpat.pattern();
			else
				fname = tokens.nextString("field name");
			
			// This is where we need to scan the field for initialization, "{...}" or whatever.
			//
			if(td != null)
				emfs = new FieldSpecifier(fname, td);
			else
				emfs = new FieldSpecifier(fname, ftype_parsed, ftype_str);
			
			// Recognize the field as a regular expression, if it is.
			emfs.regex = fpat;
			
			if(fields == null)
				fields = new Vector();
			fields.add(emfs);
			
			// parse_field returns the token after this field. That token is either the next field
			// type or the closing "}" that ends the loop.
			ttype = parse_field(tokens, emfs);
		}
		
		// Return a list of fields as an object array
		EmeraldMessageField[] ret_val = null;
		// An empty "{}" body yields null rather than a zero-length array. store and the struct
		// check both allow for this.
		if(fields != null)
			ret_val = toFieldArray(fields);
		
		return ret_val;
	}
	
	//
	//	Parse the field initialization portion of a field specifier. Basically we're looking at
	//	something like this:
	//
	//		<field_type> <field_name>Value
	//
	//	If no value is present or value is null, we just return the token we read afterwards, most
	//	likely the next field_type in the list. Otherwise, after the field value we read the next
	//	token and return it.
	//
	//	Array fields are initialized with a braced list of values; "=" is not valid for arrays.
	//	For example:
	//
	//	uShort Array // The array. Note that there is no "= {" requirement.
	//	{
	//		0xAAAA // The first element with 0xAAAA but not 0xBBBB or 0xCCCC, hex not required
	//		0xBBBB // The second element with 0xBBBB
	//		0xCCCC
	//	}
	//
	protected int parse_field(EmeraldTokenizer tokens, FieldSpecifier emfs)
	throws java.io.IOException
	{
		emfs.comments = tokens.get_comments();
		
		int ttype = tokens.nextToken();
		if(ttype == '=')
		{
			// "=" is valid only for scalar types. None takes no value, and arrays use braces.
			if(emfs.fType == eTypeNone)
				throw tokens.exception("An \"=\" is not allowed for type None.");
			else if(emfs.fType >= eTypeFirstArray)
				throw tokens.exception("An \"=\" is not allowed for array type "+emfs.typeString());
			
			// parse_value reads the current token, so advance onto the value first.
			ttype = tokens.nextToken();
			emfs.value = tokens.parse_value(emfs.fType, emfs.typeString());
			emfs.isPresent = (emfs.value != null);
			emfs.comments = tokens.get_comments(emfs.comments);
			
			// We're done initializing this element. The next one is being declared 
			//	as the next token
			ttype = tokens.nextToken();
		}
		
		//
		//	Array initialization.
		//
		else if(ttype == '{')
		{
			if(emfs.fType == eTypeNone)
				throw tokens.exception("None can not be converted to an array type.");
			
			// Need to catch the comments after the {, since the end of the array contains
			//	those printed after the }. The full set is the concatenation of both before
			//	and after.
			//
			emfs.comments = tokens.get_comments(emfs.comments);
			
			// Array types are the element type plus 12. Type 0 (None) was rejected above, so a
			// scalar declared with braces moves to 13 through 23. Only a type parsed as 12 reaches
			// the struct branch.
			if(emfs.fType < eTypeFirstArray)
				emfs.fType += eTypeFirstArray;
			
			// On parsing a struct[], include the additional processing for subfield.
			if(emfs.fType == eTypeFieldArray)
			{
				emfs.value = parse_subfields(tokens);
				
				// Post-value comments
				emfs.comments_end = tokens.get_comments();
			}
			else
			{
				emfs.value = parse_values(tokens, emfs.fType, emfs.typeString());
				
				// Post-value comments
				emfs.comments = tokens.get_comments(emfs.comments);
			}
			
			emfs.isPresent = (emfs.value != null);
			
			// Should have hit the close-brace so there's no need for a peek
			ttype = tokens.nextToken();
		}
		
		// Verify what the user has entered is proper.
		//
		try{
			// Any failure in field validation is rethrown as a tokenizer exception, with the cause
			// attached.
			emfs.checkValidity();
		}
		catch(Throwable t)
		{
			throw new EmeraldTokenizerException(t, "Invalid field data.");
		}
		
		return ttype;
	}
	
	//
	//	Get an array of values. This is similar to reading in a multi-record from EBS.
	//
	protected Object parse_values(EmeraldTokenizer tokens, byte ftype, String ftype_str)
	throws java.io.IOException
	{
		Object ret_val = null;
		
		// Just get the next field type and use parse_value to actually pull
		//	out the value, if any is indeed declared.
		int ttype = tokens.nextToken();
		if(ttype != '}')
		{
			// Offset by "array" to accommodate the proper conversion
			boolean is_char_array = (ftype == eTypeCharArray);
			if(is_char_array && !ftype_str.toLowerCase().startsWith("schar"))
			{
				// Char arrays can be represented as raw strings, which have advantages over
				//	java strings apart from just size, but that comes later.
				String array = "";
				while(ttype != '}')
				{
					array += tokens.getString();
					ttype = tokens.nextToken();
				}
				
				ret_val = new EmeraldCharArray(array);
			}
			else
				if(ftype == eTypeMsgStringArray)
				{
					Vector list = new Vector();
					while(ttype != '}')
					{
						list.add(tokens.getString());
						ttype = tokens.nextToken();
					}
					
					ret_val = list;
				}
				else
				{
					Vector list = new Vector();
					// This should be maintained elsewhere
					byte ftype_use = (byte)(ftype-eTypeFirstArray);
					while(ttype != '}')
					{
						list.add(tokens.parse_value(ftype_use, ftype_str));
						ttype = tokens.nextToken();
					}
					
					if(is_char_array)
					{
						// Has to be converted to "char", i.e. byte, for packing and the
						//	result is then an EmeraldCharArray, not a list.
						//
						byte[] vec = new byte[list.size()];
						for(int i = 0; i < vec.length; i++)
							vec[i] = ((Byte)list.get(i)).byteValue();
						
						// Always read in a raw char array
						ret_val = new EmeraldCharArray(vec);
					}
					else
						ret_val = list;
				}
		}
		
		return ret_val;
	}

	//
	//	Simplest implementation. Vector elements are unwrapped for each one.
	//
	protected Vector parse_subfields(EmeraldTokenizer tokens)
	throws java.io.IOException
	{
		Vector ret_val = null;
		
		FieldSpecifier emfs = null;
		int ttype = tokens.nextToken();
		while(ttype != '}')
		{
			//field_type
			String ftype_str = tokens.getFieldTypeStr();
			// A trailing "+" on the type name means one-or-more. It is removed before the type
			// lookup, and only struct arrays accept it.
			boolean plus_postfix = ftype_str.endsWith("+");
			if(plus_postfix)
				ftype_str = ftype_str.substring(0, ftype_str.length()-1);
			
			byte ftype_parsed = tokens.parseFieldType(ftype_str);
			
			// Validate the field type.
			//
			if(ftype_parsed == eTypeUnknown)
			{
				// Has to be a union...
				if(!ftype_str.equalsIgnoreCase(PTok_Union))
					throw tokens.exception_expected("field type");

				// Union [name] [{]
				ttype = tokens.nextToken();
				String name = PTok_Union;
				if(tokens.isString())
				{
					name = tokens.getString();
					ttype = tokens.nextToken();
				}
				if(ttype != '{')
					throw tokens.exception_expected("left brace (\"{\")");
				
				// Retrieve the elements of this union as if it were an array
				emfs = new UnionSpecifier(name);
				emfs.comments = tokens.get_comments();
				
				// Recurses to read the union members up to its closing brace. A union with no
				// members is rejected.
				EmeraldMessageField[] one_of = getTypedFields(tokens);
				if(one_of == null || one_of.length == 0)
					throw tokens.exception("Empty union");
				
				// Check for union element ambiguity, whereby two elements would
				//	match the same data block. Only elements with the same type
				//	and the same name are reported as conflicting.
				//
				for(int i = 0; i < one_of.length; i++)
				{
					FieldSpecifier fs_check = (FieldSpecifier)one_of[i];
					
					// Because we're comparing elements bi-directionally in the set, 
					//	there's really no need to start j at zero.
					for(int j = i+1; j < one_of.length; j++)
					{
						if(fs_check.type_name_match(one_of[j]))
							throw tokens.exception("Conflict in union, element "+i
										+" and "+j+" match: "+fs_check.exception_string());
					}
				}
				
				emfs.value = one_of;
				emfs.isPresent = (emfs.value != null);
				emfs.comments_end = tokens.get_comments();
				
				// Position on the next token
				ttype = tokens.nextToken();
			}
			else
			{
				if(ftype_parsed == eTypeFieldArray)
				{
					// Support "*" qualifier for "0 or more" matching like in RE.
					//
					// Accept "?"	(optional)	for newly specified matches only.
					//			"+"	(replicant)	Differentiate the last one/success.
					//			"{c,n}"	(range)
					//			"{c,}"	(range open high)
					//			other...
					
					// Because a match analysis would violate this, I'm recasting the problem:
					//	Consecutive optional field arrays must have different names.
					//
					ttype = tokens.nextToken();
					// Returns {low, high, next token}. Examples: "*" gives 0..MAX, "?" gives 0..1,
					// "{3}" gives 3..3, "{2,}" gives 2..MAX, "{2,5}" gives 2..5, and "+" gives
					// 1..MAX.
					int opt_ttype[] = parse_opt_count(tokens, ttype, plus_postfix);
					int opt_low = opt_ttype[0];
					int opt_high = opt_ttype[1];

					// Top-level field names are required and handled separately.
					//
					String fname = null;
					Pattern fpat = null;
					// parse_opt_count already advanced to the name token, so the current token is
					// read here. Calling nextRegex would skip the name.
					if((fpat = tokens.getRegex("field name")) != null)
						fname = fpat.pattern();
					else
						fname = tokens.getString("field name");
					
					// Now that we have all the components for a field descriptor, validate
					//	whether the previous element which was also an array, isn't
					//	the same name as this field.
					if(emfs != null && emfs.fType == eTypeFieldArray 
						&& emfs.name.equals(fname))
					{
						// Only an error if the previous specifier has a count range
						if(emfs.low_count() != emfs.high_count())
							throw tokens.exception("Consecutive optional-field-array elements with "
									+"the same name: "+emfs.exception_string());
					}

					emfs = new FieldSpecifier(fname, ftype_parsed, ftype_str, opt_low, opt_high);
					emfs.regex = fpat;
				}
				else
				{
					// For non-array fields, there's no need for "{}"s surrounding the
					//	declaration. See below (second example).
					// 
					//		typed {
					//      	uLong		requiredField1{}
					//      	uLong		requiredField2{ 4 }
					//      	uLong		requiredField3{ 4 1 2 3 4 }	/* type def */
					//      }
					if(plus_postfix)
						throw tokens.exception_expected("field type");
					
					// No count qualifier is read for non-struct subfields, so the next token is
					// the name.
					emfs = new FieldSpecifier(tokens.nextString("field name"), ftype_parsed, ftype_str);
				}
				
				// parse_field positions us on the next token
				ttype = parse_field(tokens, emfs);
			}
			
			if(emfs != null)
			{
				if(ret_val == null)
					ret_val = new Vector();
				ret_val.add(emfs);
			}
			//else ignore this degenerate case
		}
		
		return ret_val;
	}
	
	//
	//	Pull out the optional count range specifier following the field type. The
	//	returned array holds the low count, the high count and the token following
	//	the specifier.
	//
	protected int[] parse_opt_count(EmeraldTokenizer tokens, int ttype, boolean plus_postfix)
	throws java.io.IOException
	{
		int opt_low = 1;
		// A "+" on the type name already implies an open high count. Combining it with another
		// qualifier is refused below.
		int opt_high = plus_postfix ? Integer.MAX_VALUE : 1;

		if(ttype == '*')
		{
			if(plus_postfix)
				throw new EmeraldTokenizerException("Invalid optional field qualifier "
										+"combination: +*");
			
			// User has declared it as "zero-or-more"
			opt_low = 0;
			opt_high = Integer.MAX_VALUE;
			
			// Position on the next token
			ttype = tokens.nextToken();
		}
		// Peek..we check for optional type array declarations.
		else if(ttype == '?')
		{
			if(plus_postfix)
				throw new EmeraldTokenizerException("Invalid optional field qualifier "
										+"combination: +?");
			
			// User has declared "zero-or-one" as option
			opt_low = 0;
			opt_high = 1;
			ttype = tokens.nextToken();
		}
		else if(ttype == '{')
		{
			if(plus_postfix)
				throw new EmeraldTokenizerException("Invalid optional field qualifier "
										+"combination: +{}");
			
			// Illegal range like "{4.6}" or "{-1,5}" will except here
			opt_low = (int)tokens.nextLong(0,Integer.MAX_VALUE);
			opt_high = opt_low;
			ttype = tokens.nextToken();
			
			// If a comma is a part of this type range...
			if(ttype == ',')
			{
				// Permits open-range like "{4,}". Wield open low and individual
				//	values for efficiency. Ex. "{0,1}" is just "?".
				opt_high = Integer.MAX_VALUE;

				ttype = tokens.nextToken();
			}
			
			if(ttype != '}')
			{
				// An explicit high count must be at least one and not below the low count.
				//
				int min = (opt_low <= 0) ? 1 : opt_low;
				opt_high = (int)tokens.getLong(min, Integer.MAX_VALUE);
				
				// Position on the next token
				ttype = tokens.nextToken();
			}
			
			if(ttype != '}')
				throw new EmeraldTokenizerException("close-brace (\"}\")", tokens.toString());
			
			ttype = tokens.nextToken();
		}
		else if(tokens.isWord())
		{
			// The only word currently supported for field qualifier is \+\, for replicant syntax.
			String token = tokens.getString();
			if(token.equals("+"))
			{
				if(plus_postfix)
					throw new EmeraldTokenizerException("Invalid optional field qualifier "
											+"combination: ++");
				
				opt_high = Integer.MAX_VALUE;
				ttype = tokens.nextToken();
			}
		}
		
		int[] ret_val = new int[3];
		ret_val[0] = opt_low;
		ret_val[1] = opt_high;
		ret_val[2] = ttype;
		
		return ret_val;
	}
	
	protected EmeraldMessageField[] toFieldArray(List list)
	{
		EmeraldMessageField[] ret_val = null;
		if(list != null)
		{
			ret_val = new EmeraldMessageField[list.size()];
			for(int i = 0; i < ret_val.length; i++)
				ret_val[i] = (EmeraldMessageField)list.get(i);
		}
		
		return ret_val;
	}
	
	//
	//	Kind of a virtual constructor where we use a FieldSpecifier to create
	//	a template MessageField using the respective type of the fpsec passed
	//	in as parameter.
	//
	protected EmeraldMessageField fieldSpecifierFactory(FieldSpecifier fpsec)
	{
		EmeraldMessageField ret_val = null;
		
		// Construct the proper message field object type
		if(fpsec instanceof UnionSpecifier)
			ret_val = new UnionSpecifier(fpsec.name);
		else
			ret_val = new FieldSpecifier(fpsec.name, fpsec.fType, fpsec.declared_type);
		
		return ret_val;
	}
	
	/**********************************************************************************
	************
	************	S T A T I C  P A R S E
	************	
	************	
	**********************************************************************************/

	public static EmeraldMessageSpecifier Parse(EmeraldTokenizer tokens)
	throws java.io.IOException
	{
		// Returns null, consuming nothing else, when the input does not start with the
		// MessageSpecification token.
		EmeraldMessageSpecifier ret_val = null;
	    
        // Message specification header
        if(tokens.matchesIgnoreCase(PTok_Spec))
        {
            ret_val = new EmeraldMessageSpecifier();
        	ret_val.parse_spec(tokens);
        }
        // Else not recognized
        
        return ret_val;
	}
	
	/**********************************************************************************
	************
	************	M E S S A G E   S P E C I F I E R
	************	
	**********************************************************************************/
	public class MessageSpecifier 
		extends EmeraldMessage
	{
		public MessageSpecifier(int numFields)
		{
			super(numFields);
		}
		
		public EmeraldMessageSpecifier specification(){return EmeraldMessageSpecifier.this;}
		
		protected EmeraldMessage deepCopyFactory(int numFields)
		{
			// A copied message keeps the specifier subclass and stays bound to the same outer
			// specification.
			return EmeraldMessageSpecifier.this.messageSpecifierFactory(numFields);
		}
		
		public synchronized void checkValidity()
		throws EmeraldException
		{
			EmeraldMessageSpecifier.this.checkSpecification(this);
		}
	}
	
	/**********************************************************************************
	************
	************	F I E L D   S P E C I F I E R
	************	
	**********************************************************************************/
	public class FieldSpecifier
		extends EmeraldMessageField
	{
		//
		//	A comment preceding a field specifier might be an issue here, but
		//	since '/' itself is ignored, it should work just as well to group
		//	groups of field declarations as comments.
		// 
		//	Limitation is we can't IgnoredComment on the same line as a specifier.
		protected EmeraldTokenizer.Commentary comments 		= null;
		protected EmeraldTokenizer.Commentary comments_end 	= null;
		
		protected int		opt_low;
		protected int		opt_high;
		protected boolean	optional;
		protected Pattern 	regex;		// Field name pattern, if the name was declared as a regex
		
		protected boolean 	required;
		
		// We want the exact declared type name for specification storage
		//	and diagnostics purposes.
		protected String	declared_type;
		
		// A <name> will not be supplied for certain tag declarations such
		//	as "none".
		protected FieldSpecifier(String name, byte fType)
		{
			this(name, fType, null, 1,1);
		}
		
		protected FieldSpecifier(String name, byte fType, String declared_type)
		{
			this(name, fType, declared_type, 1,1);
		}
		
		protected FieldSpecifier(String name, byte fType, String declared_type, int opt_low, int opt_high)
		{
			super(name, fType);
			
			// Use the declared type name if supplied but default to the API equivalent
			this.declared_type = (declared_type == null) ? API_TypeNames[fType] : declared_type;
			
			this.opt_low = opt_low;
			this.opt_high = opt_high;
			// Optional means the low count is below one, as with "?" and "*".
			this.optional = (opt_low < 1);
			this.regex = null;
			
			// See EmeraldSpecTypedef
			this.required = false;
		}
		
		/**********************************************************************************
		************
		************	CONSTRUCTOR: Field Specifier (typedef)
		************
		************	Takes the type, base type name and "required" flag from the typedef.
		**********************************************************************************/
		protected FieldSpecifier(String name, EmeraldSpecTypedef typedef)
		{
			this(name, typedef.get_type(), typedef.get_type_name(), 1,1);
			this.required = typedef.get_required();
			set_typedef(typedef);
		}
		
		// Creates a proper copy of this field. 
		//	Use this instead of super when creating an emf GENERALLY so polymorphism will work.
		protected EmeraldMessageField deepCopyFactory()
		{
			// The factory keeps the subclass, so a copied union stays a UnionSpecifier.
			return fieldSpecifierFactory(this);
		}
		
        public EmeraldMessageField deepCopy() 
        throws EmeraldException
		{
        	EmeraldMessageField emf = super.deepCopy();
        	
        	if(emf instanceof FieldSpecifier)
        	{
	        	FieldSpecifier fspec = (FieldSpecifier)emf;
	        	// Comments and the regex are shared by reference with the copy, not duplicated.
	        	fspec.comments = comments;
				fspec.comments_end = comments_end;
	        	fspec.opt_low = this.opt_low;
				fspec.opt_high = this.opt_high;
	        	fspec.optional = this.optional;
				fspec.regex = this.regex;
	        	fspec.required = this.required;
        	}
        	
        	return emf;
		}
        
		//
		//	Returns the declared type, as opposed to EmeraldMessageField::typeName(fType) implementation.
		//
		public String typeString(){return declared_type;}

		//
		//	Returns the minimum number of consecutive instances of this
		//	element which is required to match.
		//
		public int low_count(){return opt_low;}
		
		//
		//	Returns the maximum number of consecutive instances of this
		//	element which may match.
		//
		public int high_count(){return opt_high;}
		
		/**
		 * Once a value is present, the field no longer counts as optional.
		 */
		public synchronized boolean isOptional() {return optional && !isPresent;}
		/**
		 * True for any range other than exactly 1..1. Only such ranges get repeat matching and
		 * indexing.
		 */
		public boolean is_opt(){return (opt_low != 1 || opt_high != 1);}
		public String opt_string()
		{
			String ret_val = "";
			
			// Show range first
			if(opt_high > 0 && opt_high != Integer.MAX_VALUE)
			{
				if(opt_high == 1)
				{
					if(opt_low <= 0)
						ret_val = "?";
				}
				else if(opt_low == opt_high)
					ret_val = "{"+opt_low+"}";
				else 
					ret_val = "{"+opt_low+","+opt_high+"}";
			}
			else
			{
				// Open high. Favor being concise using 
				// Use RE specifications
				if(opt_low <= 0)
					ret_val = "*";
				else if(opt_low == 1)
					ret_val = "+";
				else
					ret_val = "{"+opt_low+",}";
			}
			
			return ret_val;
		}
		
		//
		//	Returns the field name regex, if any.
		//
		public synchronized Pattern getRegex(){return regex;}
		
		//
		//	Clears out field name regex off inflexible cases like union selections.
		//
		public synchronized void clearRegex(){regex = null;}
		
		//
		//	This is a convenience method which obfuscates the conditional behavior
		//	in cases where a field must match the name exactly, or if it must match
		//	a regular expression name instead.
		//
		public String get_field_name(){return get_field_name(false);}
		public String get_field_name(boolean diagnostic)
		{
			String ret_val = EmeraldTokenizer.Quote(name,false);
			if(regex != null)
			{
				String pattern = regex.pattern();
				// A regex is shown while the name is still the raw pattern. Once resolved, it is
				// shown only in diagnostics, together with the concrete name.
				boolean name_matches_pattern = name.equals(pattern);
				
				// Show the regex while the name is still the unresolved pattern
				if(name_matches_pattern || diagnostic)
				{
					ret_val = "regex:"	+ EmeraldTokenizer.Quote(pattern, true);
					if(!name_matches_pattern)
						ret_val += "(name="+EmeraldTokenizer.Quote(name,false)+")";
				}
			}
			
			return ret_val;
		}
		
		//
		//	Convenience method which manages the test to check whether a regex is present or not.
		//
		public boolean field_name_match(String field_name)
		{
			boolean ret_val = false;
			if(field_name != null)
			{
				if(regex != null)
				{
					Matcher m = regex.matcher(field_name);
					// The regex must match the whole name, not just part of it. A null name never
					// matches.
					ret_val = m.matches();
				}
				else
					ret_val = name.equals(field_name);
			}
			
			return ret_val;
		}
		
		//
		//	Writes this field specifier, and any sub-fields, in specification format.
		//
		public void store(PrintWriter out, int indent)
		throws java.io.IOException
		{
			if(comments != null)
				comments.store(out, indent);
			
			// The qualifier is written directly after the type with no space, matching how "+" is
			// parsed as part of the type name. Example: uLong{2,5}.
			// A field of a named type is written under the type's name, so it keeps its checks.
			String entry = (get_typedef() != null ? get_typedef().get_name() : declared_type) + opt_string() 
				+'\t'
				+get_field_name();
			
			//
			//	Struct arrays are stored with their sub-fields expanded between braces.
			//
			if(fType == eTypeFieldArray)				
			{
				int sub_indent = indent+1;
				
				out.println(Indent(indent)+entry);
				out.println(Indent(indent)+"{");
				
				if(value != null)
				{
					Object[] emf_list = (Object[])value;
					
					FieldSpecifier fspec = null;
					for(int i = 0; i < emf_list.length; i++)
					{
						// One sub-field that fails is logged, and its siblings are still written.
						try{
							fspec = (FieldSpecifier)emf_list[i];
							fspec.store(out, sub_indent);
						}
						catch(Throwable t)
						{
							logError("Failed to store sub-field of "+name+": "+emf_list[i]);
							logError(t);
						}
					}
				}
				
				// Output any post-sub-element comments
				if(comments_end != null)
					comments_end.store(out, sub_indent);

				out.println(Indent(indent)+"}");
			}
			else
			{
				if(value != null)
				{
					// Scalars are written with "=". Arrays are written as a bare list, because "="
					// is refused for arrays when read back.
					if(fType < eTypeFirstArray)
						entry += '\t'
							+"="+' '
							+EmeraldTokenizer.ToString(fType, declared_type, value);
					else
					{
						// A list output without a trailing '=', like other uninitialized values.
						entry += '\t'
							+EmeraldTokenizer.ToString(fType, declared_type, value, true);
					}
				}
				else if(fType >= eTypeFirstArray)
					entry += ' '+"{"+"}";
				
				out.println(Indent(indent)+entry);
			}
		}
		
		//
		//	Static field specification must match the supplied field data
		//	object in every detail, be that type, count/size, etc.
		//
		//	When exceptions are thrown the field data fails to match up
		//	exactly to what the field_specifier prescribes. This method is
		//	used to validate input data when creating messages and automatically
		//	when sending them.
		//
		public void checkSpecification(EmeraldMessageField field)
		throws EmeraldException
		{
			if(field == null)
				throw spec_exception("null message field pointer: "+name);
			
			// Check for null name, array sanity and proper correlation between
			//	this field and the template parameter.
			//		Note doing this first.
			field.checkValidity(false);
			
			// Unresolved names must correlate to the selected field.
			Pattern emp = regex;
			// Identity comparison, not equals. When a name is declared as a regex, the parser
			// stores the pattern's own string object as the name. A field still holding that same
			// object was never given a concrete name.
			if(emp != null && emp.pattern() == field.name)
				throw spec_exception("Unresolved field name regex on "+exception_string()
						+", found "+field_string(field));
			
			if(!field_name_match(field.name))
				throw spec_exception("Field name mis-match on "+exception_string()
						+", found "+field_string(field));
			
			if(field.fType != fType)
			{
				throw spec_exception("Type mis-match on "+exception_string()
						+", found "+field_string(field));
			}
			
			if(required && !field.isPresent)
				throw spec_exception("Required field not present: "+exception_string());
			
			EmeraldSpecTypedef td = get_typedef();
			if(td != null)
			{
				if(!td.matches(field))
					throw spec_exception("Type definition not satisfied: "
								+field_string(field)+" for "+td);
				
				// Also inherit the typedef onto the field.
				field.set_typedef(td);
			}
				
			if(fType == eTypeFieldArray)
			{
				// The field data itself must be singular; only the specification's
				//	subelements may carry count ranges.
				//
				if(field.low_count() != 1)
					throw spec_exception("Target field "+field_string(field)
							+" low count not one: "+field.low_count());
					
				if(field.high_count() != 1)
					throw spec_exception("Target field "+field_string(field)
							+" high count not one: "+field.high_count());
				
				//				
				//	Validate each subfield element of this field object
				//		when the field object under test happens to be a struct.
				//
				EmeraldMessageField[] sf_flds = (EmeraldMessageField[])field.value;				
				EmeraldMessageField[] sf_tmpl = (EmeraldMessageField[])value;
				
				int ix_flds = 0;
				int ix_tmpl = 0;
				int num_flds = (sf_flds == null) ? 0: sf_flds.length;
				if(sf_tmpl != null && sf_tmpl.length > 0)
				{
					while(ix_flds < num_flds && ix_tmpl < sf_tmpl.length)
					{
						FieldSpecifier fspec = (FieldSpecifier)sf_tmpl[ix_tmpl++];

						//
						//	We simply skip over optional element specifiers until a match is
						//	found, and stop at the end or at a non-optional specifier to guard
						//	against missing mandatory fields.
						//
						while(fspec.opt_low <= 0
								&& ix_tmpl < sf_tmpl.length
								&& !fspec.matches(sf_flds[ix_flds]))
							fspec = (FieldSpecifier)sf_tmpl[ix_tmpl++];
						
						// Initial check: verify sequential elements against spec template
						fspec.checkSpecification(sf_flds[ix_flds++]);
						
						// Now support repeated elements (duplicate types), taking into account
						//	optional fields.
						//
						//	Move on through the remaining matching subelements of this
						//	array, up to the specifier's high count, and stop at the first
						//	element which does not match the current specifier.
						//
						//	Single-valued arrays will skip this stage. 
						if(fspec.is_opt())
						{
							//	The first item should already be marked. We leave the
							//		init state to the caller, however.
							sf_flds[ix_flds-1].set_opt_index(0);
								
							int cur_index = 1;
							// Repeats are bounded by the high count. cur_index starts at 1 because
							// one instance was already consumed above.
							while(cur_index < fspec.opt_high
								&& ix_flds < num_flds
								&& fspec.matches(sf_flds[ix_flds]))
							{
								fspec.checkSpecification(sf_flds[ix_flds]);
								
								// Since we start at zero, use cur_index 
								sf_flds[ix_flds++].set_opt_index(cur_index++);
							}
						}
					}

					// Every data field must be used up by the template. Leftovers are reported by
					// count, starting with the first unconsumed field.
					if(ix_flds < num_flds)
					{
						// Field data left over which the template does not account for.
						//
						int over = num_flds - ix_flds;
						throw spec_exception(over+" excess fields not in specification for "
									+exception_string()
									+" starting with "
									+field_string(sf_flds[ix_flds]));
					}

					// Template entries left after the data runs out are an error only if they need
					// at least one instance.
					while(ix_tmpl < sf_tmpl.length)
					{
						int over = sf_tmpl.length - ix_tmpl;
						FieldSpecifier fspec = (FieldSpecifier)sf_tmpl[ix_tmpl++];
						if(fspec.opt_low > 0)
							throw spec_exception(over+" missing fields not present for "
									+exception_string()
									+" starting with "
									+fspec.exception_string());
					}
				}
			}
		}// checkSpecification(field)
		
		public boolean type_name_match(EmeraldMessageField field)
		{
			// This compares exact names, unlike matches, which applies the regex.
			return fType == field.fType
					&& name.equals(field.name);
		}
		
		public boolean matches(EmeraldMessageField field)
		{
			return fType == field.fType
					&& field_name_match(field.name);
		}
		
		public String exception_string()
		{
			String opt = opt_string();
			if(!opt.equals(""))
				opt = " optional"+opt;
			
			return get_field_name(true)
					+", type "+declared_type+" ("+fType+")"
					+opt;
		}
		
		//
		//	Create a copy of this field with its count range reset to exactly one.
		//
		public EmeraldMessageField replicantCopy()
		throws EmeraldException
		{
			EmeraldMessageField emf = deepCopy();
			
			// Just a convenience
			if(emf instanceof FieldSpecifier)
			{
				FieldSpecifier fspec = (FieldSpecifier)emf;
				// The copy is a single instance. Other settings are kept from the original.
				fspec.opt_low = 1;
				fspec.opt_high = 1;
			}
			
			return emf;
		}
	}// FieldSpecifier
	
	/**********************************************************************************
	************
	************	U N I O N   S P E C I F I E R
	************	
	**********************************************************************************/
	public class UnionSpecifier
		extends FieldSpecifier
	{
		// A <name> _will_ be supplied for users to key their union elements against
		protected UnionSpecifier(String name)
		{
			// Must be of type array and singular. No field specifiers.
			super(name, eTypeFieldArray, null, 1, 1);
		}

		public boolean isUnion(){return true;}
		
		//	Begin tuned for unions
		//
		public void store(PrintWriter out, int indent)
		throws java.io.IOException
		{
			if(comments != null)
				comments.store(out, indent);
			
			String prefix = Indent(indent);
			String opener = PTok_Union;
			// Identity test. It picks out the default name assigned at declaration when the union
			// was given no name, so that default is not written back out as a name.
			if(name != PTok_Union)
				opener += ' '+get_field_name();
			
			out.println(prefix+opener);
			out.println(prefix+"{");
		    
			int sub_indent = indent+1;
			
			Object[] emf_list = (Object[])value;
			for(int i = 0; i < emf_list.length; i++)
			{
				try{
					FieldSpecifier fspec = (FieldSpecifier)emf_list[i];
					fspec.store(out, sub_indent);
				}
				catch(Throwable t)
				{
					logError("Failed to store sub-field of "+name+": "+emf_list[i]);
					logError(t);
				}
			}
			
			// Output any post-sub-element comments
			if(comments_end != null)
				comments_end.store(out, sub_indent);
	
			out.println(prefix+"}");
		}
	
		public void checkSpecification(EmeraldMessageField field)
		throws EmeraldException
		{
			if(field == null)
				throw spec_exception("Null message field pointer to union check");
			
			// Messages must carry a concrete member in place of a union.
			if(field instanceof UnionSpecifier)
				throw spec_exception("Unresolved union element in message");
			
			boolean no_match = true;
			Object[] emf_list = (Object[])value;
			for(int i = 0; i < emf_list.length; i++)
			{
				FieldSpecifier fspec = (FieldSpecifier)emf_list[i];
				// The first member that matches on type and name is the only one checked.
				if(fspec.matches(field))
				{
					fspec.checkSpecification(field);
					no_match = false;
					break;
				}
			}
			
			if(no_match)
				throw spec_exception("Union match failure on "+field_string(field));
		}
	}

}// EmeraldMessageSpecifier

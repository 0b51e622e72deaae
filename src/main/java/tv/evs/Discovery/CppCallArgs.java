/*
 * Carries a method name and a DiscoveryHost as JSON, using Jackson's streaming parser and
 * generator. fromJson expects the host nested under a key, as in
 * {"MethodName":…,"Host":{"HostName":…,"NICs":[…],"Products":[…]}}. toJson writes MethodName,
 * HostName, DeviceType, SerialNumber, NICs and Products side by side at the top level. Both use
 * the same field names for NICConfig and DiscoveryHostProduct entries.
 */
package tv.evs.Discovery;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

public class CppCallArgs
{
	public String MethodName;
	public DiscoveryHost Host;

	/**
	 * One factory per instance, created in the constructor and used by both fromJson and toJson.
	 */
	private  JsonFactory jsonFactory;
	
	public CppCallArgs()
	{
		// Defaults are empty strings and an empty host, so toJson on a fresh instance yields an
		// empty-valued frame. AndroidGatewayJNI returns exactly this as its reply from the
		// setter-style calls.
		MethodName =  new String();
        Host = new DiscoveryHost();
        jsonFactory = new JsonFactory();
	}
	
	// Fails the parsing when the token is not the expected one
	private static void assertEquals(JsonToken expected, JsonToken actual)
	{
		// The thrown exception reaches the catch in fromJson, which is how a malformed frame ends
		// parsing.
		if (actual != expected)
		{
			throw new IllegalStateException("Expected token " + expected + "; got " + actual);
		}
	}
	
	public void fromJson(String jsonFrame)
	{
        // A null frame changes nothing, and all fields keep their prior values.
        if (jsonFrame != null)
        {
			byte[] json = jsonFrame.getBytes(Charset.forName("UTF-8"));

        	List<NICConfig>  nicsConfigs = new LinkedList<NICConfig>();
        	List<DiscoveryHostProduct>  products = new LinkedList<DiscoveryHostProduct>();
        	// The NIC and product lists are replaced before parsing, so entries from an earlier
        	// call are dropped even if this frame holds none. Scalar fields absent from the frame
        	// keep their old values.
        	Host.NicsConfigs = nicsConfigs;
        	Host.Products = products;
			ByteArrayInputStream inputStream = new ByteArrayInputStream(json);
	        JsonParser jsonParser;
			try
			{
				jsonParser = jsonFactory.createJsonParser(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
				// while we're in the object loop
				jsonParser.nextToken();
		        // The first nextToken consumes the opening brace without checking it. Each pass
		        // then expects a field name. At the end of input nextToken returns null, which
		        // fails that check and ends parsing, keeping whatever was read so far.
		        while (jsonParser.nextToken() != JsonToken.END_OBJECT)
		        {
		        	// make sure all tokens are strictly JSON spec compatible
		        	assertEquals(JsonToken.FIELD_NAME, jsonParser.getCurrentToken());
	
		        	// After the name is read, the parser advances onto the value, so getText below
		        	// returns the value's text. For a scalar value under an unrecognised key, the
		        	// next loop advance simply moves on to the following field.
		        	String currentName = jsonParser.getCurrentName();
		        	
		        	// advance
		        	jsonParser.nextToken();
		        	
		        	// process the key/value
		        	if (currentName.equals("MethodName"))
		        	{
		        		// getText returns the text of any scalar token, so a number arrives as its
		        		// digits rather than causing a failure.
		        		MethodName = jsonParser.getText();
		        	}
		        	else if (currentName.equals("Host"))
		        	{
		        		// This inner loop consumes the Host object up to its closing brace,
		        		// leaving the outer loop positioned to read the next top-level field.
		        		while (jsonParser.nextToken() != JsonToken.END_OBJECT)
		        		{
		        			assertEquals(JsonToken.FIELD_NAME, jsonParser.getCurrentToken());
		        			String currentHostFieldName = jsonParser.getCurrentName();

		        			jsonParser.nextToken();
		        			
		        			if(currentHostFieldName.equals("HostName"))
		        			{
		        				Host.HostName = jsonParser.getText();
		        			}
		        			else if(currentHostFieldName.equals("DeviceType"))
		        			{
		        				Host.DeviceType = jsonParser.getText();
		        			}
		        			else if(currentHostFieldName.equals("SerialNumber"))
		        			{
		        				Host.SerialNumber = jsonParser.getText();
		        			}
		        			else if(currentHostFieldName.equals("NICs"))
		        			{
		        				//enter the array
		        				
		        				while (jsonParser.nextToken() != JsonToken.END_ARRAY)
		        				{
			        				// Each array pass has just consumed a START_OBJECT, which the
			        				// loop below walks field by field up to END_OBJECT. The NIC is
			        				// appended even if none of its keys were recognised.
			        				NICConfig nic = new NICConfig();
				        			
			        				while (jsonParser.nextToken() != JsonToken.END_OBJECT)
					        		{
					        			assertEquals(JsonToken.FIELD_NAME, jsonParser.getCurrentToken());
					        			String currentNicName = jsonParser.getCurrentName();
					        			
					        			jsonParser.nextToken();	
					        			
					        			if(currentNicName.equals("FriendlyName"))
					        			{
					        				nic.FriendlyName = jsonParser.getText();
					        			}
					        			else if(currentNicName.equals("MACAddress"))
					        			{
					        				nic.MACAddress = jsonParser.getText();
					        			}
					        			else if(currentNicName.equals("IPAddress"))
					        			{
					        				nic.IPAddress = jsonParser.getText();
					        			}
					        			else if(currentNicName.equals("SubNetMask"))
					        			{
					        				nic.SubNetMask = jsonParser.getText();
					        			}
					        			else if(currentNicName.equals("DefaultGateway"))
					        			{
					        				nic.DefaultGateway = jsonParser.getText();
					        			}
					        			else if(currentNicName.equals("MTU"))
					        			{
					        				nic.MTU = jsonParser.getText();
					        			}
					        		}
			        				
			        				Host.NicsConfigs.add(nic);
		        				}
		        			}
		        			else if(currentHostFieldName.equals("Products"))
		        			{
		        				//enter the array
		        				while (jsonParser.nextToken() != JsonToken.END_ARRAY)
		        				{
			        				// Products are read the same way; any field left out keeps the
			        				// "" default from the DiscoveryHostProduct constructor.
			        				DiscoveryHostProduct product = new DiscoveryHostProduct();
		        				
			        				while (jsonParser.nextToken() != JsonToken.END_OBJECT)
			        				{
			        					assertEquals(JsonToken.FIELD_NAME, jsonParser.getCurrentToken());
			        					String currentProductFieldName = jsonParser.getCurrentName();
			        					jsonParser.nextToken();	
		        					
			        					if(currentProductFieldName.equals("ProductName"))
			        					{
			        						product.ProductName = jsonParser.getText();
			        					}
			        					else if(currentProductFieldName.equals("ProductType"))
			        					{
			        						product.ProductType = jsonParser.getText();
			        					}
			        					else if(currentProductFieldName.equals("ProductVersion"))
			        					{
			        						product.ProductVersion = jsonParser.getText();
			        					}
			        					else if(currentProductFieldName.equals("ProductSerialNumber"))
			        					{
			        						product.ProductSerialNumber = jsonParser.getText();
			        					}
			        				}

			        				Host.Products.add(product);
		        				}
		        			}
		        		}
		        	}
		        }
			}
			catch (Exception e)
			{
				// parsing stops silently on malformed input
			}
        }
	}

	/**
	 * Builds the flat frame in memory. Jackson writes through a UTF-8 OutputStreamWriter into a
	 * byte buffer, which is then decoded back into a String.
	 */
	public String toJson()
	{
        String jsonFrame;
        
        // set up an output stream
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		JsonGenerator jsonGenerator;
		
		try
		{
			jsonGenerator = jsonFactory.createJsonGenerator(new OutputStreamWriter(baos, Charset.forName("UTF-8")));
	        // write object start
	        jsonGenerator.writeStartObject();
	        jsonGenerator.writeFieldName("MethodName");
	        jsonGenerator.writeString(MethodName);
	        jsonGenerator.writeFieldName("HostName");
	        jsonGenerator.writeString(Host.HostName);
	        jsonGenerator.writeFieldName("DeviceType");
	        jsonGenerator.writeString(Host.DeviceType);
        	jsonGenerator.writeFieldName("SerialNumber");
        	jsonGenerator.writeString(Host.SerialNumber);
        	
	        jsonGenerator.writeFieldName("NICs");
	        jsonGenerator.writeStartArray();	        
	        // Writes one object per entry in Host.NicsConfigs, always with all six fields in this
	        // order.
	        for(NICConfig nic : Host.NicsConfigs)
	        {
	        	jsonGenerator.writeStartObject();
            	jsonGenerator.writeFieldName("FriendlyName");
            	jsonGenerator.writeString(nic.FriendlyName);
            	jsonGenerator.writeFieldName("MACAddress");
            	jsonGenerator.writeString(nic.MACAddress);
            	jsonGenerator.writeFieldName("IPAddress");
            	jsonGenerator.writeString(nic.IPAddress);
            	jsonGenerator.writeFieldName("SubNetMask");
            	jsonGenerator.writeString(nic.SubNetMask);
            	jsonGenerator.writeFieldName("DefaultGateway");
            	jsonGenerator.writeString(nic.DefaultGateway);
            	jsonGenerator.writeFieldName("MTU");
            	jsonGenerator.writeString(nic.MTU);
            	jsonGenerator.writeEndObject();
	        }
	        
	        jsonGenerator.writeEndArray();
	        
	        jsonGenerator.writeFieldName("Products");
	        jsonGenerator.writeStartArray();
	        
	        // Product keys are written in a different order from the one the parser checks, which
	        // does not matter because the parser matches by name.
	        for(DiscoveryHostProduct product : Host.Products)
	        {
	        	jsonGenerator.writeStartObject();
	        	jsonGenerator.writeFieldName("ProductType");
	        	jsonGenerator.writeString(product.ProductType);
	        	jsonGenerator.writeFieldName("ProductSerialNumber");
	        	jsonGenerator.writeString(product.ProductSerialNumber);
	        	jsonGenerator.writeFieldName("ProductVersion");
	        	jsonGenerator.writeString(product.ProductVersion);
	        	jsonGenerator.writeFieldName("ProductName");
	        	jsonGenerator.writeString(product.ProductName);
	        	jsonGenerator.writeEndObject();
	        }
	        jsonGenerator.writeEndArray();
	        
	        // close flushes the writer's buffered characters into baos. Reading baos before this
	        // would give an empty or truncated frame.
	        jsonGenerator.close();
		} 
		catch(IOException e)
		{
			// On an IOException, whatever already reached baos is still returned, so the result
			// may be an incomplete frame.
			e.printStackTrace();
		}
        
        byte[] bytes = baos.toByteArray();
        jsonFrame = new String(bytes, Charset.forName("UTF-8"));
        
        return jsonFrame;
	}

}

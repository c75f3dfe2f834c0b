/*
 * Maps a SOAP service connection between three forms: a public "soapservice:" string of
 * semicolon-separated key=value pairs, a plain property map, and the secure properties handled by
 * the inherited base. The connection fields themselves are inherited from AbstractWebServiceUrl;
 * this class only reads and writes them. The string constructor parses the public string first and
 * then applies secure properties, so any value the secure pass sets replaces the one parsed from
 * the string. toPublicString writes secret fields only as "{name}" placeholders, so the string
 * form never carries their actual values.
 */
package com.elridor.core.connection.soap;

import com.elridor.core.connection.WebServiceCertificateType;
import com.elridor.core.connection.rest.AbstractWebServiceUrl;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.support.java.CollectionSupport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SoapServiceUrl extends AbstractWebServiceUrl
{
    /**
     * Marker that every public string must start with; testUrlString checks it and
     * fromPublicString strips exactly this many characters before parsing.
     */
    public static final String URL_PREFIX = "soapservice:";

    /**
     * Copy constructor
     */
    public SoapServiceUrl(SoapServiceUrl orig)
    {
        // Copies every connection field one by one, including the secret ones, so the new instance
        // can produce the same public string and secure properties as the original.
        this.wsdlLocation = orig.getWsdlLocation();
        this.authenticationType = orig.authenticationType;
        this.user = orig.user;
        this.password = orig.password;
        this.clientId = orig.clientId;
        this.clientSecret = orig.clientSecret;
        this.authorizeUrl = orig.authorizeUrl;
        this.apiKey = orig.apiKey;
        this.accessKey = orig.accessKey;
        this.secretKey = orig.secretKey;
        this.awsRegion = orig.awsRegion;
        this.serviceName = orig.serviceName;
        this.scope = orig.scope;
        this.certLocation = orig.certLocation;
        this.passphrase = orig.passphrase;
        this.certificateType = orig.certificateType;
    }

    public SoapServiceUrl()
    {
        super();
    }

    public SoapServiceUrl(String urlString, Map<String, String> secureProperties)
    {
        super();

        // Both inputs are optional; an empty string or an empty map leaves the inherited defaults
        // in place.
        if (!StringUtils.isEmpty(urlString))
        {
            fromPublicString(urlString);
        }

        // Runs after the public string has been parsed, so secure values land on top of whatever
        // the string supplied.
        if (!CollectionSupport.isNullOrEmpty(secureProperties))
        {
            fromSecureProperties(secureProperties);
        }
    }

    @Override
    public void fromPublicString(String urlString)
    {
        // A string without the "soapservice:" prefix is rejected with an Error rather than an
        // Exception. A null string fails inside testUrlString, because startsWith is called on it.
        if (!testUrlString(urlString))
        {
            throw new Error("The supplied urlString is not a valid instance of this URL.");
        }

        urlString = urlString.substring(URL_PREFIX.length());

        // Segments are split on ';', so values cannot contain a semicolon. Empty segments such as
        // the one produced by "a=1;;b=2" match no key and are skipped.
        for (String prop : urlString.split(";"))
        {
            // Only the first '=' separates key from value, so a value may itself contain '='. For
            // example, "authorizeUrl=x?a=b" gives key "authorizeUrl" and value "x?a=b".
            int equalsPos = prop.indexOf('=');

            String propertyKey;
            String propertyValue;

            if (equalsPos >= 0)
            {
                propertyKey = prop.substring(0, equalsPos);
                propertyValue = prop.substring(equalsPos + 1);
            }
            else
            {
                // A bare key with no '=' gets a null value; every check below requires a non-empty
                // value, so such a segment changes nothing.
                propertyKey = prop;
                propertyValue = null;
            }

            // Each key is tested independently and a later duplicate overwrites an earlier one.
            // For example, "user=a;user=b" leaves user as "b".
            if (IConnectionUrlImplementation.StandardProperties.wsdlLocation.name().equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                wsdlLocation = propertyValue;
            }

            if (IConnectionUrlImplementation.StandardProperties.authenticationType.name().equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                // Enum.valueOf throws IllegalArgumentException if the text is not an exact
                // constant name, so a misspelled authenticationType aborts the whole parse.
                authenticationType = AuthenticationType.valueOf(propertyValue);
            }

            if (IConnectionUrlImplementation.StandardProperties.user.name().equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                user = propertyValue;
            }

            if (IConnectionUrlImplementation.StandardProperties.password.name().equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                password = propertyValue;
            }

            if (IConnectionUrlImplementation.StandardProperties.clientId.name().equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                clientId = propertyValue;
            }

            if (IConnectionUrlImplementation.StandardProperties.clientSecret.name().equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                clientSecret = propertyValue;
            }

            if (IConnectionUrlImplementation.StandardProperties.authorizeUrl.name().equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                authorizeUrl = propertyValue;
            }

            if (IConnectionUrlImplementation.StandardProperties.apiKey.name().equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                apiKey = propertyValue;
            }

            if (IConnectionUrlImplementation.StandardProperties.accessKey.name().equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                accessKey = propertyValue;
            }

            if (IConnectionUrlImplementation.StandardProperties.secretKey.name().equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                secretKey = propertyValue;
            }

            if (IConnectionUrlImplementation.StandardProperties.awsRegion.name().equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                awsRegion = propertyValue;
            }

            if (IConnectionUrlImplementation.StandardProperties.serviceName.name().equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                serviceName = propertyValue;
            }

            if (IConnectionUrlImplementation.StandardProperties.scope.name().equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                scope = propertyValue;
            }

            if (IConnectionUrlImplementation.StandardProperties.certLocation.name().equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                certLocation = propertyValue;
            }

            if (IConnectionUrlImplementation.StandardProperties.passphrase.name().equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                passphrase = propertyValue;
            }

            if (IConnectionUrlImplementation.StandardProperties.certificateType.name().equals(propertyKey) && !StringUtils.isEmpty(propertyValue))
            {
                // Parsed like authenticationType: the value must exactly match a
                // WebServiceCertificateType constant name or valueOf throws.
                certificateType = WebServiceCertificateType.valueOf(propertyValue);
            }
        }
    }

    @Override
    public String toPublicString()
    {
        // Every block below compares the builder length with the prefix length to decide whether a
        // ';' is needed, so the first property written gets no leading separator. For example,
        // wsdlLocation "a" and user "b" give "soapservice:wsdlLocation=a;user=b".
        StringBuilder urlBuilder = new StringBuilder(URL_PREFIX);

        if (!StringUtils.isEmpty(wsdlLocation))
        {
            if (urlBuilder.length() > URL_PREFIX.length())
            {
                urlBuilder.append(';');
            }
            urlBuilder.append("wsdlLocation=").append(wsdlLocation);
        }

        if (!StringUtils.isEmpty(user))
        {
            if (urlBuilder.length() > URL_PREFIX.length())
            {
                urlBuilder.append(';');
            }
            urlBuilder.append("user=").append(user);
        }

        if (!StringUtils.isEmpty(password))
        {
            if (urlBuilder.length() > URL_PREFIX.length())
            {
                urlBuilder.append(';');
            }
            // The password is written as the literal "password={password}" and never as its value;
            // StandardProperties.password.name() is the enum identifier, so the key matches the
            // one the parser looks for.
            urlBuilder.append(IConnectionUrlImplementation.StandardProperties.password.name()).append("={")
                    .append(IConnectionUrlImplementation.StandardProperties.password.name()).append('}');
        }

        if (!StringUtils.isEmpty(clientId))
        {
            if (urlBuilder.length() > URL_PREFIX.length())
            {
                urlBuilder.append(';');
            }
            urlBuilder.append("clientId=").append(clientId);
        }

        if (!StringUtils.isEmpty(clientSecret))
        {
            if (urlBuilder.length() > URL_PREFIX.length())
            {
                urlBuilder.append(';');
            }
            urlBuilder.append(IConnectionUrlImplementation.StandardProperties.clientSecret.name()).append("={")
                    .append(IConnectionUrlImplementation.StandardProperties.clientSecret.name()).append('}');
        }

        if (!StringUtils.isEmpty(authorizeUrl))
        {
            if (urlBuilder.length() > URL_PREFIX.length())
            {
                urlBuilder.append(';');
            }
            urlBuilder.append("authorizeUrl=").append(authorizeUrl);
        }

        if (!StringUtils.isEmpty(scope))
        {
            if (urlBuilder.length() > URL_PREFIX.length())
            {
                urlBuilder.append(';');
            }
            urlBuilder.append("scope=").append(scope);
        }

        if (!StringUtils.isEmpty(apiKey))
        {
            if (urlBuilder.length() > URL_PREFIX.length())
            {
                urlBuilder.append(';');
            }
            urlBuilder.append(IConnectionUrlImplementation.StandardProperties.apiKey.name()).append("={")
                    .append(IConnectionUrlImplementation.StandardProperties.apiKey.name()).append('}');
        }

        if (!StringUtils.isEmpty(accessKey))
        {
            if (urlBuilder.length() > URL_PREFIX.length())
            {
                urlBuilder.append(';');
            }
            urlBuilder.append(IConnectionUrlImplementation.StandardProperties.accessKey.name()).append("={")
                    .append(IConnectionUrlImplementation.StandardProperties.accessKey.name()).append('}');
        }

        if (!StringUtils.isEmpty(secretKey))
        {
            if (urlBuilder.length() > URL_PREFIX.length())
            {
                urlBuilder.append(';');
            }
            urlBuilder.append(IConnectionUrlImplementation.StandardProperties.secretKey.name()).append("={")
                    .append(IConnectionUrlImplementation.StandardProperties.secretKey.name()).append('}');
        }

        if (!StringUtils.isEmpty(awsRegion))
        {
            if (urlBuilder.length() > URL_PREFIX.length())
            {
                urlBuilder.append(';');
            }
            urlBuilder.append("awsRegion=").append(awsRegion);
        }

        if (!StringUtils.isEmpty(serviceName))
        {
            if (urlBuilder.length() > URL_PREFIX.length())
            {
                urlBuilder.append(';');
            }
            urlBuilder.append("serviceName=").append(serviceName);
        }

        if (authenticationType != null)
        {
            if (urlBuilder.length() > URL_PREFIX.length())
            {
                urlBuilder.append(';');
            }
            urlBuilder.append("authenticationType=").append(authenticationType.name());
        }

        // The passphrase placeholder is written only when a certificate type is also set; a
        // passphrase without a certificate type is left out of the string.
        if (!StringUtils.isEmpty(passphrase) && certificateType != null)
        {
            if (urlBuilder.length() > URL_PREFIX.length())
            {
                urlBuilder.append(';');
            }
            urlBuilder.append(IConnectionUrlImplementation.StandardProperties.passphrase.name()).append("={")
                    .append(IConnectionUrlImplementation.StandardProperties.passphrase.name()).append('}');
        }

        // Unlike the secret fields, the certificate location is written with its actual value, but
        // again only when a certificate type is set.
        if (!StringUtils.isEmpty(certLocation) && certificateType != null)
        {
            if (urlBuilder.length() > URL_PREFIX.length())
            {
                urlBuilder.append(';');
            }
            urlBuilder.append(IConnectionUrlImplementation.StandardProperties.certLocation.name()).append("=")
                    .append(certLocation);
        }

        // Written last, so in the output the certificate type always follows any passphrase or
        // certLocation entries.
        if (certificateType != null)
        {
            if (urlBuilder.length() > URL_PREFIX.length())
            {
                urlBuilder.append(';');
            }
            urlBuilder.append("certificateType=").append(certificateType.name());
        }

        return urlBuilder.toString();
    }

    @Override
    public void toPropertyMap(Map<String, String> propertyMap)
    {
        // Adds only the WSDL location here and delegates every other field to the base class; a
        // null location leaves any existing map entry untouched.
        if (wsdlLocation != null)
        {
            propertyMap.put(IConnectionUrlImplementation.StandardProperties.wsdlLocation.name(), wsdlLocation);
        }

        super.toPropertyMap(propertyMap);
    }

    @Override
    public void fromPropertyMap(Map<String, String> propertyMap)
    {
        // Uses containsKey, so a key that is present with a null value sets wsdlLocation to null,
        // while an absent key keeps the current value.
        if (propertyMap.containsKey(IConnectionUrlImplementation.StandardProperties.wsdlLocation.name()))
        {
            wsdlLocation = propertyMap.get(IConnectionUrlImplementation.StandardProperties.wsdlLocation.name());
        }

        super.fromPropertyMap(propertyMap);
    }

    public static boolean testUrlString(String urlString)
    {
        // Pure prefix test; it throws NullPointerException for a null argument instead of
        // returning false.
        return urlString.startsWith(URL_PREFIX);
    }
}

/*
 * Resolves the display text for a translation key in a given language, for callers implementing
 * ITranslationService. User-supplied translations are searched first, and a definite match there
 * wins outright. Otherwise bundled translations are searched: the translation type's own strongest
 * match comes first, then its bundled data sources, which are read through a static cache shared
 * by every instance. When both searches produce matches, the stronger one wins and a tie goes to
 * the user match. Qualifiers then choose which text of the chosen translation is returned.
 * Wildcard types score each candidate, with -1 meaning no match and Integer.MAX_VALUE meaning a
 * definite match; other types accept only exact key equality.
 */
package com.elridor.core.translation.java;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.translation.api.ITranslation;
import com.elridor.core.translation.api.ITranslationKey;
import com.elridor.core.translation.api.ITranslationMatch;
import com.elridor.core.translation.api.ITranslationService;
import com.elridor.core.translation.api.ITranslationType;
import com.elridor.core.translation.api.ITranslationsDataSource;
import com.elridor.core.translation.api.IWildcardTranslationType;

import java.util.List;
import java.util.Map;

/**
 * Keeps no per-instance state; the only state is the static bundled-translation cache, so cached
 * lists outlive any one instance and are shared across them.
 */
public class TranslationServiceImpl implements ITranslationService {

	// Bounded cache of bundled translations, keyed by data source path.
	private static final Cache<String, List<ITranslation>> bundledTranslationsDataSourceCache = CacheBuilder.newBuilder().maximumSize(1000).build();

    /**
     * Passes null substitutions, so translation keys read from data sources are compared exactly
     * as stored.
     */
    @Override
    public String getTranslation(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IRuntimeConnection runtimeConnection, String languageKey, ITranslationKey translationKey, String defaultValue, TranslationQualifier...qualifiers){
        // Delegates to the overload below, which does all lookup and selection.
        return getTranslation(runtimeConfiguration, executionContext, runtimeConnection, languageKey, translationKey, defaultValue, null, qualifiers);
    }

    /**
     * Returns defaultValue only when neither search finds any match; a weak user match is still
     * preferred over the default.
     */
    @Override
    public String getTranslation(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IRuntimeConnection runtimeConnection, String languageKey, ITranslationKey translationKey, String defaultValue, Map<String, String> keySubstitutions, TranslationQualifier...qualifiers){
        // Obtain user supplied translations based on context first
        // See if we can get a definite match from the user supplied translations
        ITranslationMatch userSuppliedMatch = getUserSuppliedTranslation(runtimeConfiguration, executionContext, runtimeConnection, languageKey, translationKey, keySubstitutions);
        if(userSuppliedMatch!=null && userSuppliedMatch.isDefiniteMatch()){
            return getTraslationValueBasedOnQualifiers(userSuppliedMatch, qualifiers);
        }

        // If there was no definite match in user originated translations get bundled translations
        ITranslationMatch bundledMatch = getBundledTranslation(runtimeConfiguration, executionContext, runtimeConnection, languageKey, translationKey, keySubstitutions, qualifiers);
        // A null bundled match means the type offered none and no bundled data source produced a
        // match.
        if(bundledMatch==null){
            // There are no bundled translations, return the user supplied match or the default if there is not user match
            return userSuppliedMatch==null ? defaultValue : getTraslationValueBasedOnQualifiers(userSuppliedMatch, qualifiers);
        }else if(userSuppliedMatch!=null && (userSuppliedMatch.getMatchStrength() >= bundledMatch.getMatchStrength())){
            // The user supplied match is stronger (or equal in strength) to the bundled match, therefor return it.
            return getTraslationValueBasedOnQualifiers(userSuppliedMatch, qualifiers);
        }else{
            // The user supplied match is weaker to the bundled match OR there is no user supplied match, return the bundled match
            return getTraslationValueBasedOnQualifiers(bundledMatch, qualifiers);
        }

    }

    /**
     * Used for both user and bundled matches despite the parameter name. The first qualifier in
     * argument order that is Plural, RelatedListLabel or InternalLabel decides the result; other
     * qualifiers are skipped, and with none recognised the translated value is returned.
     */
    private String getTraslationValueBasedOnQualifiers(ITranslationMatch userSuppliedMatch, TranslationQualifier...qualifiers){
        if(!CollectionSupport.isNullOrEmpty(qualifiers)){
            for(TranslationQualifier qualifier: qualifiers){
                if(TranslationQualifier.Plural.toString().equals(qualifier.name())){
                    // Unlike RelatedListLabel, Plural and InternalLabel have no fallback, so the
                    // returned string may be null if the translation lacks that form.
                    return userSuppliedMatch.getTranslation().getTranslatedPlural();
                }else if(TranslationQualifier.RelatedListLabel.toString().equals(qualifier.name())){
                    ITranslation translation = userSuppliedMatch.getTranslation();
                    // Falls back to the plain translated value when no related-list label is set.
                    return translation.getRelatedListLabel()==null? translation.getTranslatedValue() : translation.getRelatedListLabel();
                }else if(TranslationQualifier.InternalLabel.toString().equals(qualifier.name())){
                    return userSuppliedMatch.getTranslation().getInternalLabel();
                }
            }
        }
        return userSuppliedMatch.getTranslation().getTranslatedValue();
    }

    /**
     * Returns null when the type supplies no data sources or no translation matches; otherwise
     * returns the first definite match found, or the strongest scored one.
     */
    private ITranslationMatch getUserSuppliedTranslation(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IRuntimeConnection runtimeConnection, String languageKey, ITranslationKey translationKey, Map<String, String> keySubstitutions) {
        ITranslationType translationType = translationKey.getTranslationType();
        // Only wildcard types are scored; for others the null here selects the exact-equality
        // branch below.
        IWildcardTranslationType wildcardTranslationType = translationType instanceof IWildcardTranslationType ? (IWildcardTranslationType)translationType : null;
        ITranslationsDataSource[] dataSources = translationType.getUserTranslationDataSources(runtimeConfiguration, executionContext, languageKey, translationKey);
        if(dataSources==null) return null;

        ITranslationMatch strongestMatch = null;
        for(ITranslationsDataSource dataSource: dataSources){
            List<ITranslation> translations = null;
            try{
                translations = dataSource.getTranslations(runtimeConfiguration, executionContext, runtimeConnection, translationKey);
            }catch(Exception e){
                // A failing source is logged as a warning and skipped, so one unreadable source
                // does not stop the others being searched.
                runtimeConfiguration.getTestLogger().warning(new StringBuilder()
                        .append("Error reading test project translations.  Translation Type: ")
                        .append(translationKey.getTranslationType().getTranslationTypeId())
                        .append(", source: ")
                        .append(dataSource.toString())
                        .append(", path: ")
                        .append(dataSource.getDataSourcePath())
                        .append(", cause: ")
                        .append(MessageSupport.getExceptionClassesAndMessages(e))
                        .toString());
                continue;
            }

            // A source that yields no list contributes nothing and is not treated as an error.
            if(translations==null) continue;

            for(ITranslation translation: translations){
                // Check the translation type identity
                if(!translationType.getTranslationTypeId().equals(translation.getTranslationTypeId())) continue;
                ITranslation substitutedTranslation = doKeySubsitutions(translation, keySubstitutions);

                if(wildcardTranslationType!=null){
                    int matchStrength = wildcardTranslationType.match(substitutedTranslation, translationKey);
                    // -1 marks a translation that does not match this key at all.
                    if(matchStrength==-1) continue;

                    // Only change the current strongest match if this match is stronger
                    if(strongestMatch==null || (strongestMatch.getMatchStrength() < matchStrength)){
                        // Because the comparison is strict, the earlier of two equally strong
                        // matches is kept.
                        strongestMatch = new TranslationMatchImpl(matchStrength, substitutedTranslation);
                    }
                    // if this match is a definite match, stop looking for more matches in user data sources
                    if(matchStrength==Integer.MAX_VALUE){
                        return strongestMatch;
                    }
                }else{
                    // Non-wildcard types take the first translation whose key equals the requested
                    // key and treat it as definite.
                    if(StringSupport.equals(translationKey.getKey(), substitutedTranslation.getTranslationKey())){
                        return new TranslationMatchImpl(Integer.MAX_VALUE, substitutedTranslation);
                    }
                }
            }
        }

        return strongestMatch;
    }

	/**
	 * Replaces each {name} placeholder in the translation's key with its mapped value; for example
	 * the key label.{obj} with obj mapped to Account becomes label.Account. Returns the same
	 * object when there are no substitutions, no key, or no change; otherwise a new
	 * TranslationImpl carrying the rewritten key.
	 */
	private ITranslation doKeySubsitutions(ITranslation translation, Map<String, String> keySubstitutions) {
		if(keySubstitutions==null || translation.getTranslationKey()==null) return translation;

		String key = translation.getTranslationKey();
		for(Map.Entry<String, String> keySubstitution: keySubstitutions.entrySet()){
			// Placeholders must be wrapped in braces; a bare substitution name in the key is left
			// alone.
			String substitutionString = new StringBuilder().append('{').append(keySubstitution.getKey()).append('}').toString();
			if(key.contains(substitutionString)){
				key = key.replace(substitutionString, keySubstitution.getValue());
			}
		}
		return key.equals(translation.getTranslationKey()) ? translation : new TranslationImpl(translation, key);
	}

    /**
     * Seeds the search with the type's own strongest match, so a match from a data source must be
     * strictly stronger than it to replace it.
     */
    private ITranslationMatch getBundledTranslation(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, IRuntimeConnection runtimeConnection, String languageKey, ITranslationKey translationKey, Map<String, String> keySubstitutions, TranslationQualifier...qualifiers) {
        ITranslationType translationType = translationKey.getTranslationType();
        IWildcardTranslationType wildcardTranslationType = translationType instanceof IWildcardTranslationType ? (IWildcardTranslationType)translationType : null;
        ITranslationMatch strongestMatch = translationType.getStrongestMatch(runtimeConfiguration, executionContext, runtimeConnection, languageKey, translationKey, qualifiers);
        // A definite match from the type ends the search before any data source is opened.
        if(strongestMatch!=null && strongestMatch.getMatchStrength()==Integer.MAX_VALUE){
            return strongestMatch;
        }

        // Bundled translations are read once per data source path and then served from the cache.
        ITranslationsDataSource[] dataSources = translationType.getBundledTranslationDataSources(runtimeConfiguration, executionContext, languageKey, translationKey);
        // With no bundled sources, the type's own match (possibly null) is the result.
        if(dataSources==null) return strongestMatch;

        for(ITranslationsDataSource dataSource: dataSources){
            List<ITranslation> translations = null;
            try{
            	// Cache entries are keyed by path alone, so a list loaded once for a path is
            	// reused for every later key and language that maps to that path.
            	translations = bundledTranslationsDataSourceCache.getIfPresent(dataSource.getDataSourcePath());
            	if(translations==null){
                translations = dataSource.getTranslations(runtimeConfiguration, executionContext, runtimeConnection, translationKey);
            		// Null results are not cached, so a source returning null is read again on the
            		// next call.
            		if(translations!=null){
            			bundledTranslationsDataSourceCache.put(dataSource.getDataSourcePath(), translations);
            		}
            	}
            }catch(Exception e){
                // Bundled read failures are logged as severe, compared with a warning for user
                // sources, and the source is skipped.
                runtimeConfiguration.getTestLogger().severe(new StringBuilder()
                        .append("Error reading bundled translations.  Translation Type: ")
                        .append(translationKey.getTranslationType().getTranslationTypeId())
                        .append(", source: ")
                        .append(dataSource.toString())
                        .append(", path: ")
                        .append(dataSource.getDataSourcePath())
                        .append(", cause: ")
                        .append(MessageSupport.getExceptionClassesAndMessages(e))
                        .toString());
                continue;
            }

            if(translations==null) continue;

            for(ITranslation translation: translations){
                // Check the translation type identity
                if(!translationType.getTranslationTypeId().equals(translation.getTranslationTypeId())) continue;
				ITranslation substitutedTranslation = doKeySubsitutions(translation, keySubstitutions);

                if(wildcardTranslationType!=null){
                    // Try matching on the wildcard translation type
                    int matchStrength = wildcardTranslationType.match(substitutedTranslation, translationKey);
                    if(matchStrength==-1) continue;

                    // Only change the current strongest match if this match is stronger
                    if(strongestMatch==null || (strongestMatch.getMatchStrength() < matchStrength)){
                        // As in the user search, strict comparison keeps the earlier match on
                        // ties, including the type's seeded match.
                        strongestMatch = new TranslationMatchImpl(matchStrength, substitutedTranslation);
                    }
                    // if this match is a definite match, stop looking for more matches in bundled data sources
                    if(matchStrength==Integer.MAX_VALUE){
                        return strongestMatch;
                    }
                }else{
                    // Try a more efficient matching on straight equality
                    if(StringSupport.equals(translationKey.getKey(), substitutedTranslation.getTranslationKey())){
                        return new TranslationMatchImpl(Integer.MAX_VALUE, substitutedTranslation);
                    }

                }
            }
        }

        // May be the type's seeded match, a weaker wildcard match, or null when nothing matched.
        return strongestMatch;
    }
    
}

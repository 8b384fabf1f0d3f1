package app.vocab

import android.content.Context
import com.ixtebex.spanishforkid.Topic

/**
 * Maps topic names to their per-topic loaders and applies one ordering rule to the result.
 */
object AssetData {

    /**
     * Returns the words for one topic, matched by case-insensitive name against the Topic entries,
     * or every listed topic merged when the name is "-". The name must match a branch: anything
     * else yields null and the !! below throws NullPointerException.
     */
    fun getTopicWords(context: Context, topic: String): ArrayList<VocabWord> {
        val words = when {
            // Branches are tried top to bottom and the first match wins. Because equals ignores
            // case, "Colors", "colors" and "COLORS" all select this loader. The caller's string is
            // passed on unchanged.
            topic.equals(Topic.Colors.name.lowercase(), true)                -> getWordsForTopic(context, topic)
            topic.equals(Topic.Numbers.name.lowercase(), true)               -> loadTopicData(context, topic)
            topic.equals(Topic.Alphabet.name.lowercase(), true)              -> getTopicList(context, topic)
            topic.equals(Topic.Animals.name.lowercase(), true)               -> loadTopicPhrases2(context, topic)
            topic.equals(Topic.Fruits.name.lowercase(), true)                -> loadTopicWords(context, topic)
            topic.equals(Topic.Shapes.name.lowercase(), true)                -> getTopicItems2(context, topic)
            topic.equals(Topic.Food.name.lowercase(), true)                  -> getTopicDialogs(context, topic)
            topic.equals(Topic.Drinks.name.lowercase(), true)                -> getTopicWords2(context, topic)
            topic.equals(Topic.BodyParts.name.lowercase(), true)             -> loadTopicEntriesB(context, topic)
            topic.equals(Topic.Transport.name.lowercase(), true)             -> loadTopicPictures(context, topic)
            topic.equals(Topic.ClothesAndAccessories.name.lowercase(), true) -> loadTopicEntriesF(context, topic)
            topic.equals(Topic.Sport.name.lowercase(), true)                 -> getTopicQuestions(context, topic)
            topic.equals(Topic.Appliances.name.lowercase(), true)            -> loadTopicGroups2(context, topic)
            topic.equals(Topic.Vegetables.name.lowercase(), true)            -> loadTopicEntriesAlt(context, topic)
            topic.equals(Topic.Nature.name.lowercase(), true)                -> loadTopicList(context, topic)
            topic.equals(Topic.Verbs.name.lowercase(), true)                 -> loadTopicEntriesBAlt(context, topic)
            topic.equals(Topic.Flowers.name.lowercase(), true)               -> getTopicVocab(context, topic)
            topic.equals(Topic.Occupations.name.lowercase(), true)           -> loadTopicSet(context, topic)
            topic.equals(Topic.Emotions.name.lowercase(), true)              -> getTopicEntries(context, topic)
            topic.equals(Topic.School.name.lowercase(), true)                -> loadTopicGroups(context, topic)
            topic.equals(Topic.Places.name.lowercase(), true)                -> loadTopicRecords(context, topic)
            topic.equals(Topic.Kitchen.name.lowercase(), true)               -> loadTopicWordsT(context, topic)
            topic.equals(Topic.Insects.name.lowercase(), true)               -> loadTopicWordsS(context, topic)
            topic.equals(Topic.Weather.name.lowercase(), true)               -> loadTopicEntriesCAlt(context, topic)
            topic.equals(Topic.Flags.name.lowercase(), true)                 -> getWordsForTopicOther(context, topic)
            topic.equals(Topic.Bathroom.name.lowercase(), true)              -> loadTopicEntries3(context, topic)
            topic.equals(Topic.LivingRoom.name.lowercase(), true)            -> loadTopicWordsW(context, topic)
            topic.equals(Topic.Technology.name.lowercase(), true)            -> loadTopicSet2(context, topic)
            topic.equals(Topic.Health.name.lowercase(), true)                -> loadTopicWordsQ(context, topic)
            topic.equals(Topic.Medicine.name.lowercase(), true)              -> loadTopicWords2(context, topic)
            topic.equals(Topic.Christmas.name.lowercase(), true)             -> loadTopicEntriesEAlt(context, topic)
            topic.equals(Topic.DaysOfWeek.name.lowercase(), true)            -> getTopicCards(context, topic)
            topic.equals(Topic.Months.name.lowercase(), true)                -> loadTopicItems(context, topic)
            topic.equals(Topic.Easter.name.lowercase(), true)                -> getTopicPhrases(context, topic)
            topic.equals(Topic.Halloween.name.lowercase(), true)             -> loadTopicWordsP(context, topic)
            topic.equals(Topic.Graduation.name.lowercase(), true)            -> loadTopicWordsO(context, topic)
            topic.equals(Topic.Family.name.lowercase(), true)                -> getTopicSentences(context, topic)
            topic.equals(Topic.MusicalInstruments.name.lowercase(), true)    -> loadTopicEntries(context, topic)
            topic.equals(Topic.HealthyBreakfast.name.lowercase(), true)      -> loadTopicWordsR(context, topic)
            topic.equals(Topic.SummerTime.name.lowercase(), true)            -> loadTopicEntries2(context, topic)
            topic.equals(Topic.PartsOfHorse.name.lowercase(), true)          -> loadTopicContent(context, topic)
            topic.equals(Topic.Landmarks.name.lowercase(), true)             -> loadTopicWordsV(context, topic)
            topic.equals(Topic.DailyRoutines.name.lowercase(), true)         -> getTopicItems(context, topic)
            topic.equals(Topic.AncientEgypt.name.lowercase(), true)          -> loadTopicItems2(context, topic)
            topic.equals(Topic.AncientGreece.name.lowercase(), true)         -> loadTopicList2(context, topic)
            topic.equals(Topic.SolarSystem.name.lowercase(), true)           -> getTopicCards2(context, topic)
            topic.equals(Topic.FairyTales.name.lowercase(), true)            -> getTopicLessons(context, topic)
            topic.equals(Topic.PrepositionsOfPlace.name.lowercase(), true)   -> loadTopicPhrases(context, topic)
            topic.equals(Topic.ChildrenBedroom.name.lowercase(), true)       -> loadTopicEntriesD(context, topic)
            topic.equals(Topic.CleaningSupplies.name.lowercase(), true)      -> loadTopicEntriesE(context, topic)
            topic.equals(Topic.Containers.name.lowercase(), true)            -> getWordsForTopicAlt(context, topic)
            topic.equals(Topic.SpecialEvents.name.lowercase(), true)         -> getTopicWords3(context, topic)
            topic.equals(Topic.Stationery.name.lowercase(), true)            -> getTopicExercises(context, topic)
            topic.equals(Topic.Tools.name.lowercase(), true)                 -> loadTopicSentences(context, topic)
            topic.equals(Topic.Landform.name.lowercase(), true)              -> loadTopicWordsU(context, topic)
            topic.equals(Topic.Camping.name.lowercase(), true)               -> loadTopicEntriesC(context, topic)
            topic.equals(Topic.Winter.name.lowercase(), true)                -> loadTopicEntriesDAlt(context, topic)
            topic.equals(Topic.Plants.name.lowercase(), true)                -> loadTopicVocabulary(context, topic)
            topic.equals(Topic.SeaAnimals.name.lowercase(), true)            -> loadTopicCards(context, topic)
            topic.equals(Topic.Toys.name.lowercase(), true)                  -> loadTopicCards2(context, topic)
            topic.equals(Topic.Shops.name.lowercase(), true)                 -> getTopicEntries2(context, topic)
            topic.equals(Topic.AmusementPark.name.lowercase(), true)         -> getTopicPhrases2(context, topic)
            // The merged list is sorted afterwards, so the order of the addAll calls matters only
            // between words whose keys are equal. Alphabet, HealthyBreakfast, SummerTime,
            // PartsOfHorse, PrepositionsOfPlace, Shops and AmusementPark are not added here. A new
            // topic therefore has to be added in both places.
            topic.equals("-", true)                                          -> {
                // '-' tient lieu de mot clé spécial
                val all = loadTopicData(context,Topic.Numbers.name)
                all.addAll(getTopicItems2(context,Topic.Shapes.name))
                all.addAll(getWordsForTopic(context,Topic.Colors.name))
                all.addAll(loadTopicEntriesB(context,Topic.BodyParts.name))
                all.addAll(loadTopicPhrases2(context,Topic.Animals.name))
                all.addAll(loadTopicWordsS(context,Topic.Insects.name))
                all.addAll(getTopicEntries(context,Topic.Emotions.name))
                all.addAll(loadTopicWords(context,Topic.Fruits.name))
                all.addAll(getTopicDialogs(context,Topic.Food.name))
                all.addAll(getTopicWords2(context,Topic.Drinks.name))
                all.addAll(loadTopicEntriesAlt(context,Topic.Vegetables.name))
                all.addAll(loadTopicList(context,Topic.Nature.name))
                all.addAll(getTopicVocab(context,Topic.Flowers.name))
                all.addAll(loadTopicPictures(context,Topic.Transport.name))
                all.addAll(loadTopicEntriesF(context,Topic.ClothesAndAccessories.name))
                all.addAll(getTopicQuestions(context,Topic.Sport.name))
                all.addAll(loadTopicGroups2(context,Topic.Appliances.name))
                all.addAll(loadTopicEntries3(context,Topic.Bathroom.name))
                all.addAll(loadTopicWordsW(context,Topic.LivingRoom.name))
                all.addAll(loadTopicEntriesBAlt(context,Topic.Verbs.name))
                all.addAll(loadTopicSet(context,Topic.Occupations.name))
                all.addAll(loadTopicGroups(context,Topic.School.name))
                all.addAll(loadTopicWordsO(context,Topic.Graduation.name))
                all.addAll(loadTopicRecords(context,Topic.Places.name))
                all.addAll(loadTopicWordsT(context,Topic.Kitchen.name))
                all.addAll(loadTopicEntriesCAlt(context,Topic.Weather.name))
                all.addAll(getWordsForTopicOther(context,Topic.Flags.name))
                all.addAll(loadTopicSet2(context,Topic.Technology.name))
                all.addAll(loadTopicWordsQ(context,Topic.Health.name))
                all.addAll(loadTopicWords2(context,Topic.Medicine.name))
                all.addAll(loadTopicEntriesEAlt(context,Topic.Christmas.name))
                all.addAll(getTopicCards(context,Topic.DaysOfWeek.name))
                all.addAll(loadTopicItems(context,Topic.Months.name))
                all.addAll(getTopicPhrases(context,Topic.Easter.name))
                all.addAll(loadTopicWordsP(context,Topic.Halloween.name))
                all.addAll(getTopicSentences(context,Topic.Family.name))
                all.addAll(loadTopicWordsV(context,Topic.Landmarks.name))
                all.addAll(loadTopicEntries(context,Topic.MusicalInstruments.name))
                all.addAll(getTopicItems(context,Topic.DailyRoutines.name))
                all.addAll(loadTopicItems2(context,Topic.AncientEgypt.name))
                all.addAll(loadTopicList2(context,Topic.AncientGreece.name))
                all.addAll(getTopicCards2(context,Topic.SolarSystem.name))
                all.addAll(getTopicLessons(context,Topic.FairyTales.name))
                all.addAll(loadTopicEntriesD(context,Topic.ChildrenBedroom.name))
                all.addAll(loadTopicEntriesE(context,Topic.CleaningSupplies.name))
                all.addAll(getWordsForTopicAlt(context,Topic.Containers.name))
                all.addAll(getTopicWords3(context,Topic.SpecialEvents.name))
                all.addAll(getTopicExercises(context,Topic.Stationery.name))
                all.addAll(loadTopicSentences(context,Topic.Tools.name))
                all.addAll(loadTopicWordsU(context,Topic.Landform.name))
                all.addAll(loadTopicEntriesC(context,Topic.Camping.name))
                all.addAll(loadTopicEntriesDAlt(context,Topic.Winter.name))
                all.addAll(loadTopicVocabulary(context,Topic.Plants.name))
                all.addAll(loadTopicCards(context,Topic.SeaAnimals.name))
                all.addAll(loadTopicCards2(context,Topic.Toys.name))
                all
            }
            else -> null
        }

        // Les nombres et l'alphabet gardent leur ordre d'origine
        if ( (!topic.equals(Topic.Numbers.name.lowercase(), true)) && (! topic.equals(Topic.Alphabet.name.lowercase(), true)) ) {
            // Every topic but Numbers and Alphabet, including "-", goes through this sort. An
            // unmatched name throws here, because words is null.
            val sorted = ArrayList(
                words!!.sortedWith(Comparator { item1, item2 ->
                    val i1 = item1.sortKey().lowercase()
                    val i2 = item2.sortKey().lowercase()

                    // compareValues on strings compares UTF-16 code units, not Spanish collation,
                    // so accented letters sort after every plain letter. For example, "árbol"
                    // comes after "zapato", and "ñ" comes after "z".
                    compareValues(i1, i2)
                })
            )
            // sortedWith is stable, so words with equal keys keep the order the loaders produced.
            // For "-", that is the order of the addAll calls.
            return sorted

        }
        // Only Numbers and Alphabet reach this line with a list. An unmatched name of either kind
        // throws NullPointerException here.
        return words!!
    }

}

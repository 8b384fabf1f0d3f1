package app.vocab

import com.ixtebex.spanishforkid.Topic
import java.util.Locale

// Maps a topic name (compared without case) to the asset text file that holds its words; empty if no topic matches.
fun fileNameForTopic(topic: String): String {
    // Both the input and every enum name are lowered with the same default locale, so matching
    // follows that locale's case rules. For example, "ANIMALS", "Animals" and "animals" all map to
    // "animals.txt". Under a Turkish locale, "I" lowers to a dotless "ı", so Insects only matches
    // input whose "i" lowers the same way.
    return when (topic.lowercase(Locale.getDefault())) {
        // Branches are tried top to bottom and the first match wins. Keys come from the Topic
        // constant names, so renaming a constant changes which strings match. Enum names are
        // unique, so no two branches can share a key.
        Topic.Alphabet.name.lowercase(Locale.getDefault()) -> "alphabets.txt"
        Topic.AncientEgypt.name.lowercase(Locale.getDefault()) -> "ancient_egypt.txt"
        Topic.AncientGreece.name.lowercase(Locale.getDefault()) -> "ancient_greece.txt"
        Topic.AmusementPark.name.lowercase(Locale.getDefault()) -> "amusement_park.txt"
        Topic.Animals.name.lowercase(Locale.getDefault()) -> "animals.txt"
        Topic.Appliances.name.lowercase(Locale.getDefault()) -> "appliances.txt"
        Topic.Bathroom.name.lowercase(Locale.getDefault()) -> "bathroom.txt"
        Topic.BodyParts.name.lowercase(Locale.getDefault()) -> "bodyparts.txt"
        Topic.Camping.name.lowercase(Locale.getDefault()) -> "camping.txt"
        Topic.ChildrenBedroom.name.lowercase(Locale.getDefault()) -> "children_bedroom.txt"
        // File names do not always follow the topic name (Christmas maps to "xmas.txt"), so each
        // one must match the asset file exactly.
        Topic.Christmas.name.lowercase(Locale.getDefault()) -> "xmas.txt"
        Topic.CleaningSupplies.name.lowercase(Locale.getDefault()) -> "cleaning_supplies.txt"
        Topic.ClothesAndAccessories.name.lowercase(Locale.getDefault()) -> "clothes.txt"
        Topic.Colors.name.lowercase(Locale.getDefault()) -> "colors.txt"
        Topic.Containers.name.lowercase(Locale.getDefault()) -> "containers.txt"
        Topic.DailyRoutines.name.lowercase(Locale.getDefault()) -> "daily_routines.txt"
        Topic.DaysOfWeek.name.lowercase(Locale.getDefault()) -> "daysofweek.txt"
        Topic.Drinks.name.lowercase(Locale.getDefault()) -> "drinks.txt"
        Topic.Easter.name.lowercase(Locale.getDefault()) -> "easter.txt"
        Topic.Emotions.name.lowercase(Locale.getDefault()) -> "emotions.txt"
        Topic.Family.name.lowercase(Locale.getDefault()) -> "family.txt"
        Topic.FairyTales.name.lowercase(Locale.getDefault()) -> "fairy_tales.txt"
        // Flags maps to "flags_all.txt", not "flags.txt".
        Topic.Flags.name.lowercase(Locale.getDefault()) -> "flags_all.txt"
        Topic.Flowers.name.lowercase(Locale.getDefault()) -> "flowers.txt"
        Topic.Food.name.lowercase(Locale.getDefault()) -> "food.txt"
        Topic.Fruits.name.lowercase(Locale.getDefault()) -> "fruits.txt"
        Topic.Graduation.name.lowercase(Locale.getDefault()) -> "graduation.txt"
        Topic.Halloween.name.lowercase(Locale.getDefault()) -> "halloween.txt"
        Topic.Health.name.lowercase(Locale.getDefault()) -> "health.txt"
        Topic.HealthyBreakfast.name.lowercase(Locale.getDefault()) -> "healthy_breakfast.txt"
        Topic.Insects.name.lowercase(Locale.getDefault()) -> "insects.txt"
        Topic.Kitchen.name.lowercase(Locale.getDefault()) -> "kitchen.txt"
        Topic.Landform.name.lowercase(Locale.getDefault()) -> "landform.txt"
        Topic.Landmarks.name.lowercase(Locale.getDefault()) -> "landmarks.txt"
        Topic.LivingRoom.name.lowercase(Locale.getDefault()) -> "livingroom.txt"
        Topic.Medicine.name.lowercase(Locale.getDefault()) -> "medicine.txt"
        Topic.Months.name.lowercase(Locale.getDefault()) -> "months.txt"
        Topic.MusicalInstruments.name.lowercase(Locale.getDefault()) -> "music_instruments.txt"
        Topic.Nature.name.lowercase(Locale.getDefault()) -> "nature.txt"
        Topic.Numbers.name.lowercase(Locale.getDefault()) -> "numbers.txt"
        Topic.Occupations.name.lowercase(Locale.getDefault()) -> "occupations.txt"
        Topic.PartsOfHorse.name.lowercase(Locale.getDefault()) -> "parts_of_horse.txt"
        Topic.Places.name.lowercase(Locale.getDefault()) -> "places.txt"
        Topic.Plants.name.lowercase(Locale.getDefault()) -> "plants.txt"
        Topic.PrepositionsOfPlace.name.lowercase(Locale.getDefault()) -> "prepositions.txt"
        // School maps to "schoolitems.txt" and Sport to "sports.txt". Renaming either asset file
        // means updating its branch.
        Topic.School.name.lowercase(Locale.getDefault()) -> "schoolitems.txt"
        Topic.SeaAnimals.name.lowercase(Locale.getDefault()) -> "sea_animals.txt"
        Topic.Shapes.name.lowercase(Locale.getDefault()) -> "shapes.txt"
        Topic.Shops.name.lowercase(Locale.getDefault()) -> "shops.txt"
        Topic.SolarSystem.name.lowercase(Locale.getDefault()) -> "solar_system.txt"
        Topic.Sport.name.lowercase(Locale.getDefault()) -> "sports.txt"
        Topic.SpecialEvents.name.lowercase(Locale.getDefault()) -> "special_events.txt"
        Topic.Stationery.name.lowercase(Locale.getDefault()) -> "stationery.txt"
        Topic.SummerTime.name.lowercase(Locale.getDefault()) -> "summer_time.txt"
        Topic.Technology.name.lowercase(Locale.getDefault()) -> "technology.txt"
        Topic.Tools.name.lowercase(Locale.getDefault()) -> "tools.txt"
        Topic.Toys.name.lowercase(Locale.getDefault()) -> "toys.txt"
        Topic.Transport.name.lowercase(Locale.getDefault()) -> "transport.txt"
        Topic.Vegetables.name.lowercase(Locale.getDefault()) -> "vegetables.txt"
        Topic.Verbs.name.lowercase(Locale.getDefault()) -> "verbs.txt"
        Topic.Weather.name.lowercase(Locale.getDefault()) -> "weather.txt"
        Topic.Winter.name.lowercase(Locale.getDefault()) -> "winter.txt"
        else -> ""
    }
}

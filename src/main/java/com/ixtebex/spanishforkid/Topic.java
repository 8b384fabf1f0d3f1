/*
 * Catalogue of vocabulary topics. Each constant carries a level, an English and a Spanish display
 * title, a cover image name and an asset folder name, and the getters expose these values.
 * Declaration order sets ordinal() and the order of values(). There are 52 topics at level 0,
 * followed by 10 at level 1, and 9 of the level-1 topics have an empty folder.
 */
package com.ixtebex.spanishforkid;

public enum Topic {
    /**
     * Arguments are level, English title, Spanish title, image name and folder. Folder names do
     * not follow the constant names: Fruits uses "fruit", Stationery uses "office_supplies" and
     * MusicalInstruments uses "musicalinstrument", so get them through getFolder instead of
     * deriving them from name().
     */
    Colors(0, "Colors", "Los colores", "color", "colors"),
    Numbers(0, "Numbers", "Los números", "two", "numbers"),
    Alphabet(0, "Alphabet", "El alfabeto", "alphabet", "alphabet"),
    Animals(0, "Animals", "Los animales", "zebra", "animals"),
    Fruits(0, "Fruits", "Las frutas", "watermelon", "fruit"),
    Shapes(0, "Shapes", "Las formas", "triangle", "shapes"),
    Food(0, "Food", "La comida", "pizza", "food"),
    Drinks(0, "Drinks", "Las bebidas", "tea", "drinks"),
    /**
     * Display titles can contain spaces and differ from the constant name, as in "Body Parts" for
     * BodyParts or "Clothes" for ClothesAndAccessories; show the getters' values rather than
     * name().
     */
    BodyParts(0, "Body Parts", "Las partes del cuerpo", "head", "bodyparts"),
    Transport(0, "Transport", "El transporte", "hotairballoon", "transport"),
    ClothesAndAccessories(0, "Clothes", "La ropa", "dress", "clothes"),
    Sport(0, "Sport", "El deporte", "football", "sport"),
    Appliances(0, "Appliances", "Los electrodomésticos", "washingmachine", "appliances"),
    Vegetables(0, "Vegetables", "Las verduras", "cabbage", "vegetables"),
    Nature(0, "Nature", "La naturaleza", "rainbow", "nature"),
    Verbs(0, "Verbs", "Los verbos", "carry", "verbs"),
    Flowers(0, "Flowers", "Las flores", "daffodil2", "flowers"),
    Occupations(0, "Occupations", "Las ocupaciones", "nurse", "occupations"),
    Emotions(0, "Emotions", "Las emociones", "sad", "emotions"),
    School(0, "School", "La escuela", "board", "school"),
    Places(0, "Places", "Los lugares", "castle", "places"),
    Kitchen(0, "Kitchen", "La cocina", "pan", "kitchen"),
    Insects(0, "Insects", "Los insectos", "ladybird", "insects"),
    Weather(0, "Weather", "El clima", "thunderstorm", "weather"),
    /**
     * The image name and folder are both "flags" here; the two values are separate fields and can
     * coincide.
     */
    Flags(0, "Flags", "Las banderas", "flags", "flags"),
    Bathroom(0, "Bathroom", "El baño", "bath", "bathroom"),
    LivingRoom(0, "Living Room", "La sala de estar", "sofa", "livingroom"),
    Technology(0, "Technology", "La tecnología", "laptop", "technology"),
    Health(0, "Health", "La salud", "fever", "health"),
    Medicine(0, "Medicine", "La medicina", "injection", "medicine"),
    Christmas(0, "Christmas", "La Navidad", "santaclaus", "christmas"),
    DaysOfWeek(0, "Days Of Week", "Los días de la semana", "monday", "days_of_week"),
    Months(0, "Months", "Los meses", "january", "months"),
    Easter(0, "Easter", "La Pascua", "eggforeaster", "easter"),
    Halloween(0, "Halloween", "El halloween", "jackolantern", "halloween"),
    Graduation(0, "Graduation", "La graduación", "graduate", "graduation"),
    Family(0, "Family", "La familia", "family1", "family"),
    MusicalInstruments(0, "Musical Instruments", "Los instrumentos musicales", "harp", "musicalinstrument"),
    ChildrenBedroom(0, "Children's Bedroom", "El dormitorio de los niños", "toy_chest", "childrensbedroom"),
    CleaningSupplies(0, "Cleaning Supplies", "Los suministros de limpieza", "dustpan", "cleaning_supplies"),
    Containers(0, "Containers", "Los contenedores", "box", "containers"),
    SpecialEvents(0, "Special Events", "Los eventos especiales", "birthday", "special_events"),
    Stationery(0, "Office Supplies", "Los suministros de oficina", "photocopier", "office_supplies"),
    Tools(0, "Tools & Equipment", "Las herramientas y el equipo", "pliers", "tools_equipment"),
    Landform(0, "Landform", "El accidente geográfico", "mountains", "landform"),
    Camping(0, "Camping", "El camping", "tent", "camping"),
    Winter(0, "Winter", "El invierno", "snowflake", "winter"),
    Plants(0, "Plants", "Las plantas", "leaf", "plants"),
    SeaAnimals(0, "Sea Animals", "Los animales marinos", "sea_turtle", "sea_animals"),
    Toys(0, "Toys", "Los juguetes", "pyramid_ring", "toys"),
    Shops(0, "Shops", "Las tiendas", "pizzeria", "shops"),
    AmusementPark(0, "Amusement Park", "El parque de atracciones", "merry_go_round", "amusement_park"),
    /**
     * Level 1 starts here. HealthyBreakfast is the only level-1 topic with a non-empty folder.
     */
    HealthyBreakfast(1, "Healthy Breakfast", "El desayuno saludable", "omelette", "healthy_breakfast"),
    /**
     * The folder is the empty string, so getFolder returns "" for this topic and for each one
     * after it.
     */
    SummerTime(1, "Summer Time", "El verano", "summertime", ""),
    PartsOfHorse(1, "Parts Of Horse", "Partes del caballo", "horse", ""),
    Landmarks(1, "Landmarks", "Los monumentos", "colosseum", ""),
    DailyRoutines(1, "Daily Routines", "Rutinas diarias", "brushyourteeth", ""),
    AncientEgypt(1, "Ancient Egypt", "Antiguo Egipto", "tutankhamen", ""),
    AncientGreece(1, "Ancient Greece", "Antigua Grecia", "spartan", ""),
    SolarSystem(1, "Solar System", "Sistema solar", "jupiter", ""),
    FairyTales(1, "Fairy Tales", "Los cuentos de hadas", "dragon", ""),
    PrepositionsOfPlace(1, "Prepositions of Place", "Preposiciones de lugar", "prep_in", "");

    /**
     * Set only by the constructor and never reassigned by the code here, so every constant keeps
     * the values listed above.
     */
    private int level;
    private String englishTitle;

    private String folder;
    private String imageName;
    private String spanishTitle;

    /**
     * The parameter order differs from the field declaration order, and the Spanish title comes
     * before the image name; a swap here would mislabel every topic.
     */
    Topic(int level, String englishTitle, String spanishTitle, String imageName, String folder) {
        this.level = level;
        this.englishTitle = englishTitle;
        this.spanishTitle = spanishTitle;
        this.imageName = imageName;
        this.folder = folder;
    }

    public final String getFolder() {
        return this.folder;
    }

    public final int getLevel() {
        return this.level;
    }

    public final String getImageName() {
        return this.imageName;
    }

    public final String getSpanishTitle() {
        return this.spanishTitle;
    }

    public final String getEnglishTitle() {
        return this.englishTitle;
    }
}

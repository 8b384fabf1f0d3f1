Me llamo Daniel
Soy Ana
Mucho gusto

Comí tres caramelos
Tengo dos hermanos
Hay cinco manzanas

Ayúdame por favor
Abre la puerta
Siéntate aquí

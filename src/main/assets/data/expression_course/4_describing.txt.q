Él tiene ojos grandes
Ella es alta
Él tiene el pelo corto

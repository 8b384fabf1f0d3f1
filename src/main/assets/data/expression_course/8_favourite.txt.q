A él le gusta el coco
Me gusta el helado
Mi color favorito es el verde

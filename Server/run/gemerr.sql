-- The error state of a GEM database whose load failed, which gemerr.sh writes: the property
-- LoadStatus = error, which the next gemcln.sh empties.
INSERT INTO &&DATABASE..gem_property (name, value) VALUES ('LoadStatus', 'error')
!
